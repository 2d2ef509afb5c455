/*
 * Positive-button handler for RationaleDialog: requests the dialog's permissions through its
 * context, which must be an Activity, with request code 100, then dismisses the dialog.
 */
package com.ralvetro.kecportal.helper;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class OkClickListener implements DialogInterface.OnClickListener {
    final RationaleDialog dialog;

    OkClickListener(RationaleDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ActivityCompat.requestPermissions((Activity) dialog.context, dialog.permissions, 100);
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }
}
