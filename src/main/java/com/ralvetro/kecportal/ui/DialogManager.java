package com.ralvetro.kecportal.ui;

import android.content.Context;

import c.a.a.f;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    private static DialogManager instance = null;
    private List<f> dialogs = new ArrayList<>();
    protected DialogManager(){}

    public static DialogManager getInstance() {
        if(instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void dismissAll() {
        for(f dialogBuilder : dialogs) {
            try {
                if (dialogBuilder != null && dialogBuilder.isShowing())
                    dialogBuilder.dismiss();
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
        dialogs.clear();

    }

    public f.e createDialogBuilder(Context context) {
        return new f.e(context);
    }

    public void addDialog(f dialogBuilder) {
        dialogs.add(dialogBuilder);
    }


}
