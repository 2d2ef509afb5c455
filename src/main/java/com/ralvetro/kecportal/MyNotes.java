/*
 * Shows the user's notes as a two-column grid. onCreate wires the back button and calls
 * loadNotes(true). If AppDelegate holds no notes yet, it fetches them and calls loadNotes(false)
 * on the UI thread. That call builds the list whatever came back, so an empty result shows the
 * empty view instead of fetching again. Tapping a tile opens Notes with that Tag.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.ralvetro.kecportal.adapter.TagsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.ObjectCallback;
import com.ralvetro.kecportal.helper.ProgressListener;
import com.ralvetro.kecportal.model.Tag;
import com.ralvetro.kecportal.ui.EmptyRecyclerView;

public class MyNotes extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.my_notes_back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notes);

        setupBackButton();
        loadNotes(true);
    }

    void setupBackButton() {
        findViewById(R.id.my_notes_back_btn).setOnClickListener(this);
    }

    void loadNotes(boolean reload) {
        final AppDelegate appDelegate = (AppDelegate) getApplication();

        // reload=false skips this branch, which stops the callback from triggering another fetch.
        if (reload && appDelegate.getNotes().size() == 0) {
            appDelegate.loadNotes(new ObjectCallback() {
                @Override
                public void onData(Object object) {
                    runOnUiThread(() -> loadNotes(false));
                }
            });
        }
        else {
            EmptyRecyclerView recyclerView = findViewById(R.id.my_notes_recycler_view);
            recyclerView.setEmptyView(findViewById(R.id.empty));
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new TagsAdapter(this, appDelegate.getNotes(), true, new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // progress is used as an index into the order of values(). For example, 1
                    // opens the second note in the map's iteration order, and an index at or
                    // beyond the size is ignored.
                    if (progress < appDelegate.getNotes().size()) {
                        Intent intent = new Intent(MyNotes.this, Notes.class);
                        intent.putExtra("data", (Tag) appDelegate.getNotes().values().toArray()[progress]);
                        startActivity(intent);
                    }
                }
            }));
        }
    }

}
