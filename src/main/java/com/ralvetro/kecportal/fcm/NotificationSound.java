/*
 * Checks whether this app's process is in the foreground and plays the app's bundled notification
 * sound. The messaging service calls the static check to decide on the sound and then creates an
 * instance only to play it.
 */
package com.ralvetro.kecportal.fcm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class NotificationSound {

    private Context context;

    public NotificationSound(Context context) {
        this.context = context;
    }

    /**
     * Returns true unless a foreground match for this package is found.
     */
    public static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above API 20 the running processes are scanned for one at foreground importance whose
        // package list includes this app; older versions check only the package of the top
        // activity in the most recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo: runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName()))
                            isInBackground = false;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName()))
                isInBackground = false;
        }
        return isInBackground;
    }

    public void playSound() {
        try {
            // Points at the raw resource named "notification" in this app's package.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
