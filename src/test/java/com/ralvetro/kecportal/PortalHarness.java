/*
 * Shared base for the app's Robolectric tests. Before each test it resets PortalServer data and
 * runs the Firebase init provider. After each test it waits for app threads to finish, dismisses
 * dialogs and clears Firebase, so no test leaks state into the next. Screens are driven by clicks,
 * and started activities are picked up with next or nextController. Visible text is read back, and
 * the server is called directly to check stored data. Everything rests on waitFor, which advances
 * the main looper in small steps so that work posted from background threads runs while the test
 * waits.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.ui.DialogManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import portalstub.PortalServer;

/**
 * What the app's tests share: the portal stand-in (started once, its data reset for each class), the
 * Firebase start-up step that the Android host does before the app runs, and ways to drive screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalHarness {

    /**
     * Runs before any test of the class, so every test can reach the server.
     */
    @BeforeClass
    public static void startPortal() throws Exception {
        PortalServer.start();
    }

    /** Each test starts from the seeded data (tests post, star, clear...), and Firebase as the host starts it. */
    @Before
    public void startFirebase() {
        // The data is reset before Firebase and the app start, so nothing done at start-up sees
        // changes made by a previous test.
        PortalServer.reset();
        // Registering FirebaseInitProvider initialises the default FirebaseApp that the app's code
        // expects. stopFirebase clears it again.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ralvetro.kecportal.firebaseinitprovider");
    }

    @After
    public void stopFirebase() {
        // the app's background calls end (and their posts run) in the test that made them, not in the next one's setup
        waitFor("the app's background work", () -> !running("com.ralvetro.kecportal."));
        // Dialogs are dismissed only after the wait, because the background work that just
        // finished may have shown one. The DialogManager singleton would otherwise carry them into
        // the next test.
        DialogManager.getInstance().dismissAll();
        // Clearing the instances lets the next test's startFirebase initialise a fresh
        // FirebaseApp.
        FirebaseApp.clearInstancesForTest();
    }

    /** Whether a thread other than the test's is running code of classes whose names start with the prefix. */
    public static boolean running(String classPrefix) {
        // The caller's thread is excluded because the test itself always runs code in the app's
        // package. A thread counts if any frame of its stack matches, not just the top one, so app
        // code blocked inside a library call still counts.
        Thread me = Thread.currentThread();
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != me
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(classPrefix)));
    }

    /** Runs the main looper (and its clock) in small steps until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier done) {
        // The deadline uses wall-clock time because idleFor only moves the looper's simulated
        // clock. That clock would pass 20 s long before real background threads finish.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each pass runs the main-looper tasks due within the next 50 ms of simulated time, so
            // posted callbacks and delayed UI work run. The 20 ms real sleep gives background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final idle runs whatever is already due, including posts made by the step that
        // satisfied the condition, so the caller sees settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given class and starts it as the host would. */
    public static <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    /** Like next(), but keeps the controller so the test can pause and resume the screen. */
    public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        // A one-element array holds the match because the lambda can only write through an
        // effectively final reference.
        Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent i;
            // This drains the started-activity queue. Intents for other classes are consumed and
            // dropped, so an earlier start of another screen is lost to later calls.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The found intent goes to a new controller, and setup runs its create, start and resume
        // lifecycle, as the host would.
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Signs in through the Login screen, as a user does, and returns the Home screen it opens. */
    public static Home signIn(String user, String password) {
        // Login is built with no intent extras, as a launcher start would be.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // with stored credentials Login first tries them, and shows its form only when they fail
        waitFor("the login form", () -> login.findViewById(R.id.login_user_name) != null);
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Sign-in is answered asynchronously, so Home is waited for rather than expected at once.
        login.findViewById(R.id.sign_in_btn).performClick();
        return next(Home.class);
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view skips its whole subtree, so children of a hidden group never count, even
        // if they are marked visible themselves.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // An empty TextView contributes its hint instead, so blank EditTexts show their
            // placeholder. A view with neither text nor hint adds nothing.
            CharSequence t = ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the latest dialog while it shows, or "". */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read, so an earlier dialog still showing under it is not seen.
        return d == null || !d.isShowing() ? "" : String.join(" | ", texts(d.getWindow().getDecorView()));
    }

    /** Whether one of the app's "please wait" progress dialogs still shows. */
    public static boolean progressShowing() {
        // This scans every dialog shown since the last reset, not only the latest, so a progress
        // dialog covered by another dialog still counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing());
    }

    public static AppDelegate app() {
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    /** Calls the portal as another client would (to see or change its data behind the app's back). */
    public static JSONObject portal(String controller, JSONObject body, String key, String token) throws Exception {
        // The body is sent as UTF-8 JSON. getInputStream throws on an error status, so a failing
        // call ends the test with an IOException rather than returning JSON.
        HttpURLConnection c = (HttpURLConnection) new URL("http://portal.example:8200/controllers/" + controller).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("key", key);
        c.setRequestProperty("authorization", token);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static String screenText(Activity a) {
        // Fails with an assertion when no activity was produced, before reading its decor view.
        assertNotNull(a);
        return String.join(" | ", texts(a.getWindow().getDecorView()));
    }
}
