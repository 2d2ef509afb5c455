/*
 * Checks that one push message handed to MyFirebaseMessagingService reaches the user by every
 * route: a posted system notification, a local "pushNotification" broadcast, a refreshed Home
 * badge and a reload of an Alerts screen that is already open. The test signs in, opens Alerts so
 * the portal's unread count drops to zero, and only then delivers the message and checks each
 * effect. It ends by replaying the notification's intent through Splash, Login and Home until
 * Alerts opens again.
 */
package com.ralvetro.kecportal;

import static com.ralvetro.kecportal.AlertsCalendarTest.PRIYA;
import static com.ralvetro.kecportal.AlertsCalendarTest.alertTitles;
import static com.ralvetro.kecportal.AlertsCalendarTest.badge;
import static com.ralvetro.kecportal.AlertsCalendarTest.openAlerts;
import static com.ralvetro.kecportal.AlertsCalendarTest.priyaOnPortal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvetro.kecportal.fcm.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message arriving through MyFirebaseMessagingService. */
public class PushMessageTest extends PortalHarness {

    /** A message with a notification payload, as FCM delivers it. */
    static RemoteMessage push(String title, String body) {
        // The message is built from a Bundle because RemoteMessage reads its fields from one; the
        // gcm.notification title and body keys give it a notification payload, so the service sees
        // a title and body.
        Bundle b = new Bundle();
        b.putString("from", "/topics/thirdcse");
        b.putString("google.message_id", "0:1%kec");
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", title);
        b.putString("gcm.notification.body", body);
        return new RemoteMessage(b);
    }

    @Test
    public void pushPostsNotificationBroadcastsAndRefreshesBadgeAndAlerts() {
        Home home = signIn(PRIYA, "student123");
        // Waiting for the badge to read "2" makes sure Home's first unread count has loaded before
        // Alerts is opened.
        waitFor("badge of unread alerts", () -> badge(home).equals("2"));
        Alerts alerts = openAlerts(home);
        // Opening Alerts marks the alerts read on the portal. Waiting for the count to reach 0
        // means the empty badge checked later comes from the refresh the push triggers.
        waitFor("alerts read on the portal", () -> priyaOnPortal("getAlertCount") == 0);
        RecyclerView list = alerts.findViewById(R.id.alert_list);
        // This adapter instance is kept so a reload can be detected later: a reload shows up as a
        // different adapter on the same RecyclerView.
        RecyclerView.Adapter<?> shown = list.getAdapter();

        Context app = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before the message arrives, because a local broadcast reaches
        // only receivers registered at the time it is sent; each "message" extra is recorded in
        // arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("pushNotification"));

        // setupService runs the service's creation first, and onMessageReceived is then called
        // directly, as the messaging library would call it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push("Exam hall", "Hall B for IA II"));

        // the system notification, which opens Splash with "openAlerts"
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, even though the message is broadcast twice below.
        assertEquals(1, posted.size());
        assertEquals("Exam hall", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hall B for IA II", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped in the PendingIntent; it is reused at the end
        // to replay the tap.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openAlerts", false));

        // the local broadcast, and the EventBus event: Home's badge refreshes, the open Alerts reloads
        // in the foreground it is sent twice (once with the sound, once with the notification)
        waitFor("broadcasts", () -> broadcasts.size() == 2);
        assertEquals(Arrays.asList("Hall B for IA II", "Hall B for IA II"), broadcasts);
        // The badge becomes empty because the refreshed unread count is 0, since the earlier
        // alerts were already read.
        waitFor("badge refreshed", () -> badge(home).isEmpty());
        waitFor("alerts reloaded", () -> list.getAdapter() != shown);
        assertEquals(Arrays.asList("Internal assessment II", "Campus Wi-Fi maintenance", "Lab record submission"), alertTitles(alerts));
        assertTrue(screenText(alerts).contains("3 Alerts"));

        // tapping the notification: Splash, Login with the stored credentials, Home, Alerts
        Robolectric.buildActivity(Splash.class, open).setup();
        next(Login.class);
        next(Home.class);
        Alerts opened = next(Alerts.class);
        waitFor("alerts", () -> screenText(opened).contains("3 Alerts"));
    }
}
