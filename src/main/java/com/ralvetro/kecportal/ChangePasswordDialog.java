/*
 * Shows a fixed-size password-change form, checks the three fields locally and, once they pass,
 * sends the change through the application's AppDelegate. The constructor builds the dialog and
 * wires the submit listener once, and show() only displays it. Validation failures and server
 * results appear as separate MaterialDialog messages over the form. The form closes only when the
 * change succeeds, so a failed attempt leaves the fields filled in for another try.
 */
package com.ralvetro.kecportal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BoolCallback;

public class ChangePasswordDialog {

    /**
     * Used both to build the dialogs and, cast to Activity, to reach the Application, so it must
     * be an Activity context.
     */
    private Context context;
    /**
     * Created by buildDialog(); calling buildDialog() again replaces it, and show() then acts on
     * the new instance.
     */
    private Dialog dialog;

    public ChangePasswordDialog(Context context) {
        this.context = context;
        buildDialog();
    }

    public void buildDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_pass);
        // The window size is set only when a window exists; otherwise the layout keeps its default
        // size.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(AppUtils.dpToPx(context, 300), AppUtils.dpToPx(context, 350));

        final EditText confirmOne = dialog.findViewById(R.id.confirm_one), confirmTwo = dialog.findViewById(R.id.confirm_two),
                currentPass = dialog.findViewById(R.id.current_pass);

        dialog.findViewById(R.id.change_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every space is stripped before any check, so "abc 12345" becomes "abc12345" and
                // counts as 8 characters.
                String cPass = currentPass.getText().toString().replaceAll(" ", ""),
                        nPass1 = confirmOne.getText().toString().replaceAll(" ", ""),
                        nPass2 = confirmTwo.getText().toString().replaceAll(" ", "");
                // Checks run in a fixed order and only the first failing rule is reported: current
                // empty, either new field empty, shorter than 8, longer than 15, no digit, then
                // the two new fields differing.
                if (cPass.isEmpty()) {
                    // Any exception from building or showing the message is discarded so the click
                    // handler cannot crash; the same pattern guards every message below.
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Current Password cannot be empty.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else if (nPass1.isEmpty() || nPass2.isEmpty()) {
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Password cannot be empty.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else if (nPass1.length() < 8 || nPass2.length() < 8) {
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Password should be at least 8 characters.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else if (nPass1.length() > 15 || nPass2.length() > 15) {
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Password can be maximum 15 characters.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else if (!nPass1.matches(".*\\d.*") || !nPass2.matches(".*\\d.*")) {
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Password should contain at least one numeric value.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else if (!nPass1.equals(nPass2)) {
                    try {
                        MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                        eBuilder.content("Password cannot match.");
                        eBuilder.show();
                    } catch (Exception ex) { }
                } else {
                    // Unlike the error messages, this is not wrapped in try/catch, because the
                    // request must not start if the progress dialog cannot be shown.
                    MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                    eBuilder.content("Please wait...");
                    eBuilder.progress(true, 0);
                    final MaterialDialog progress = eBuilder.show();

                    // Throws ClassCastException if context is not an Activity or the Application
                    // is not an AppDelegate.
                    AppDelegate delegate = (AppDelegate) ((Activity) context).getApplication();
                    // Only the current password and the first new entry are sent; the second entry
                    // was needed only for the equality check above.
                    delegate.changePassword(cPass, nPass1, new BoolCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The callback may arrive off the main thread, so all dialog work is
                            // posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progress != null && progress.isShowing())
                                        progress.dismiss();
                                    // On failure only the progress dialog is closed; the form
                                    // stays open with its input for a retry.
                                    if (success) {
                                        if (dialog != null && dialog.isShowing())
                                            dialog.dismiss();
                                        try {
                                            MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                                            eBuilder.content("Password successfully changed.");
                                            eBuilder.show();
                                        } catch (Exception ex) { }
                                    } else {
                                        try {
                                            MaterialDialog.Builder eBuilder = new MaterialDialog.Builder(context);
                                            eBuilder.content("Unable to change the password try again.");
                                            eBuilder.show();
                                        } catch (Exception ex) { }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    public void show() {
        // Calling show() while the form is already visible does nothing.
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }
}
