/*
 * A Runnable that shows a non-cancelable explanation for the storage permissions; its only button
 * passes the same context and permissions on to OkClickListener.
 */
package com.ralvetro.kecportal.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

class RationaleDialog implements Runnable {
    final Context context;
    final String[] permissions;
    RationaleDialog(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Campus Portal application read and write your profile image to your storage so need your permission.").setCancelable(false).setPositiveButton("Ok", new OkClickListener(this));
        builder.create();
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
