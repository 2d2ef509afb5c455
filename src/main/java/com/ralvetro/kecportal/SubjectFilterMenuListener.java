/*
 * Handles picks from the subject filter popup on the Notes screen by writing the chosen title into
 * Notes.subjectFilter. In notes mode it updates the filter label and reloads the pages in place.
 * Otherwise it looks for the subject whose code starts the title and replaces Notes with the Units
 * screen for that subject.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.flyco.roundview.RoundTextView;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.model.Subject;

import java.util.Map;

class SubjectFilterMenuListener implements PopupMenu.OnMenuItemClickListener {

    final Notes notes;

    SubjectFilterMenuListener(final Notes notes) {
        this.notes = notes;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Stored before either branch, so Notes sees the new filter even when no navigation
        // happens.
        notes.subjectFilter = item.getTitle().toString();

        if (notes.notesMode) {
            RoundTextView current = notes.findViewById(R.id.filter_subject);
            current.setText(item.getTitle());
            notes.refreshPages();
        } else {
            for (Map.Entry<String, Subject> entry : ((AppDelegate)(notes.getApplication())).getAcademics().entrySet()) {
                // "Show All Subjects" returns on the first entry without opening any screen, and
                // so does an empty academics map.
                if (notes.subjectFilter.equals("Show All Subjects")) {
                    return true;
                } else if (notes.subjectFilter.equals("Show All Subjects") || notes.subjectFilter.startsWith(entry.getValue().getSubjectCode())) {
                    Intent intent = new Intent(notes, Units.class);
                    intent.putExtra("unit", entry.getValue());
                    notes.startActivity(intent);
                    notes.finish();
                    break;
                }
            }
        }
        return true;
    }
}
