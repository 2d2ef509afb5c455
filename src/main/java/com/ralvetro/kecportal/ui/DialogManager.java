/*
 * Keeps one shared list of dialogs so they can all be closed at once. Callers build dialogs
 * through createDialogBuilder and must register each one with addDialog, because dismissAll only
 * knows about registered dialogs.
 */
package com.ralvetro.kecportal.ui;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    private static DialogManager instance = null;
    private List<MaterialDialog> dialogs = new ArrayList<>();
    protected DialogManager(){}

    /**
     * Created lazily on the first call.
     */
    public static DialogManager getInstance() {
        if(instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void dismissAll() {
        for(MaterialDialog dialog : dialogs) {
            // Each dismiss is guarded on its own, so one failing dialog does not stop the rest;
            // the list is then cleared, including dialogs that were not showing.
            try {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
        dialogs.clear();

    }

    public MaterialDialog.Builder createDialogBuilder(Context context) {
        return new MaterialDialog.Builder(context);
    }

    public void addDialog(MaterialDialog dialog) {
        dialogs.add(dialog);
    }


}
