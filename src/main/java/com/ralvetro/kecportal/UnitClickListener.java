/*
 * Opens the Units activity from the Academics activity when an item is chosen, passing it under
 * the "unit" extra; the object must be a Subject or the cast throws.
 */
package com.ralvetro.kecportal;

import android.content.Intent;

import com.ralvetro.kecportal.helper.ObjectCallback;
import com.ralvetro.kecportal.model.Subject;

class UnitClickListener implements ObjectCallback {

    final Academics academics;

    UnitClickListener(Academics academics) {
        this.academics = academics;
    }

    @Override
    public void onData(final Object data) {
        Intent intent = new Intent(this.academics, Units.class);
        intent.putExtra("unit", (Subject) data);
        this.academics.startActivity(intent);
    }
}
