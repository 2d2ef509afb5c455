/*
 * Receives Firebase Cloud Messaging pushes and passes the notification part to the rest of the
 * app. A notification body is broadcast locally as "pushNotification" and played as a sound while
 * the app is in the foreground. It is broadcast again, and posted to the system tray, in every
 * case. A data payload is only printed, and every message, with or without a payload, ends with a
 * NOTIFICATION event on the default EventBus.
 */
package com.ralvetro.kecportal.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.Splash;
import com.ralvetro.kecportal.helper.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * When the app is in the foreground this sends a second "pushNotification" broadcast with the
     * same body as handleNotificationPayload(), so receivers get it twice then.
     */
    private void handleForegroundMessage(String message) {
        if (!NotificationSound.isAppInBackground(getApplicationContext())) {
            Intent in = new Intent("pushNotification");
            in.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            new NotificationSound(getApplicationContext()).playSound();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            // The foreground broadcast and sound come before the tray notification, and both use
            // the same body.
            handleForegroundMessage(remoteMessage.getNotification().getBody());
            handleNotificationPayload(remoteMessage.getNotification());
        }

        if (remoteMessage.getData().size() > 0) {
            try {
                System.out.println(remoteMessage.getData().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Posted even when the message has neither a notification nor data.
        EventBus.getDefault().post(AppUtils.NotificationType.NOTIFICATION);
    }

    private void handleNotificationPayload(RemoteMessage.Notification payload) {
        Intent pushIntent = new Intent("pushNotification");
        pushIntent.putExtra("message", payload.getBody());
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);
        postNotification(getApplicationContext(), payload.getTitle(), payload.getBody());
    }

    private void postNotification(Context context, String title, String text) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent newIntent = new Intent(getApplicationContext(), Splash.class);
            newIntent.putExtra("openAlerts", true);
            // The same string serves as the channel id and the user-visible channel name.
            String channelId = "olonce";
            // Low importance posts the notification without sound or a heads-up popup; the app
            // plays its own sound only in the foreground.
            NotificationChannel channel = new NotificationChannel(channelId, "olonce", NotificationManager.IMPORTANCE_LOW);
            // Tapping the notification opens Splash with openAlerts set to true; the fixed request
            // code 1 means every notification shares one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, newIntent, 0);
            notification = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels are required from Android O on, so the channel is created before each
            // notify.
            manager.createNotificationChannel(channel);
            // Notification id 1 is reused, so each push replaces the one before instead of
            // stacking.
            manager.notify(1, notification);
        } else {
            Intent newIntent = new Intent(getApplicationContext(), Splash.class);
            newIntent.putExtra("openAlerts", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, newIntent, 0);
            notification = new Notification.Builder(getApplicationContext())
                    .setContentText(text)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        }
    }
}
