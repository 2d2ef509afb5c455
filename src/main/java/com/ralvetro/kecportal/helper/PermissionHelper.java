/*
 * Checks and requests runtime permissions. checkPermission maps a numeric type to one or two
 * permission checks. requestPermissions asks for storage read and write access, either directly or
 * after a RationaleDialog explains why. That dialog's Ok button then asks through OkClickListener
 * with the same request code, 100.
 */
package com.ralvetro.kecportal.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public boolean checkPermission(int type, Context context) {
        boolean flag;
        switch (type) {
            // Type 100 is true only when both storage permissions are granted; 101 checks internet
            // and 102 phone calls.
            case 100:
                flag = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                break;
            case 101:
                flag = (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
                break;
            case 102:
                flag = (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                break;
            default:
                // An unknown type, e.g. 5, counts as granted.
                flag = true;
        }
        return flag;
    }

    public void requestPermissions(Context context) {
        if (context == null)
            return;
        // Below Android M, permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        String[] permissions = new String[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // The context is cast to Activity here and below, so callers must pass an Activity. The
        // rationale is shown when the user has already denied either storage permission.
        boolean showRationale = (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE));
        if (!showRationale) {
            ActivityCompat.requestPermissions((Activity) context, permissions, 100);
        } else {
            ((Activity) context).runOnUiThread(new RationaleDialog(context, permissions));
        }
    }

}
