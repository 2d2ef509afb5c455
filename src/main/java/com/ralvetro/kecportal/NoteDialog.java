/*
 * Shows a fixed-size, untitled dialog listing the notes held by the application object, and lets
 * the user pick one or add a new one. A pick reports the note's list position through the
 * IntCallback. Adding a note passes the text to the application; on success the list is reloaded
 * and the last position is reported. The context must be an Activity, since each step casts it to
 * reach the application. The progress dialog field is shared between the add handler and
 * loadNotes, which dismisses it.
 */
package com.ralvetro.kecportal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.IntCallback;
import com.ralvetro.kecportal.model.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NoteDialog {

    private Context context;

    private Dialog dialog;
    private IntCallback listener;
    private ProgressDialog progressDialog;

    public NoteDialog(Context context, IntCallback listener) {
        this.context = context;
        this.listener = listener;
        this.dialog = new Dialog(this.context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setContentView(R.layout.add_new_note);
        if (this.dialog.getWindow() != null) {
            // Both sides are 300 dp converted to pixels for the screen's density, so the window is
            // square.
            this.dialog.getWindow().setLayout(AppUtils.dpToPx(this.context, 300), AppUtils.dpToPx(this.context, 300));
        }
        ImageButton button = this.dialog.findViewById(R.id.add_note_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = dialog.findViewById(R.id.note_edit_text);
                // Empty text does nothing: no progress dialog and no request. Text of only spaces
                // is still sent.
                if (!editText.getText().toString().isEmpty()) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Please wait..");
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    AppDelegate app = (AppDelegate) ((Activity) context).getApplication();
                    // The callback may arrive off the main thread, so both branches post their UI
                    // work to the main looper.
                    app.createNote(editText.getText().toString(), new BoolCallback() {
                        @Override
                        public void onResult(boolean value) {
                            if (value) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadNotes();
                                        AppDelegate app = (AppDelegate) ((Activity) context).getApplication();
                                        if(listener != null) {
                                            // Reports size minus one, the last row of the reloaded
                                            // list; with 4 notes after creation that is position
                                            // 3.
                                            listener.onSelected(app.getNotes().size()-1);
                                        }
                                    }
                                });
                            }
                            else {
                                // On failure the progress dialog is closed here, because
                                // loadNotes, which otherwise dismisses it, is not called on this
                                // path.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if(progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                        builder.content("Unable to create the tag. Please try again.");
                                        builder.show();
                                    } catch (Exception ignore) {
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        this.loadNotes();
    }

    /**
     * Rebuilds the list from the names of the application's notes in the map's iteration order, so
     * the position passed to the listener is an index into that order.
     */
    private void loadNotes() {
        AppDelegate app = (AppDelegate) ((Activity) this.context).getApplication();
        List<String> names = new ArrayList<>();
        for(Map.Entry<String, Tag> entry : app.getNotes().entrySet()) {
            names.add(entry.getValue().getName());
        }
        ListView listView = this.dialog.findViewById(R.id.note_list_view);
        listView.setAdapter(null);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null) {
                    listener.onSelected(position);
                }
            }
        });
        // On the add path this closes the progress dialog once the list shows the new note.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    /**
     * The check keeps a second show call from acting on an already visible dialog.
     */
    public void show() {
        if(!this.dialog.isShowing()) {
            this.dialog.show();
        }
    }

    public void dismiss() {
        if(this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }
}
