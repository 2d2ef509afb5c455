/*
 * Drives the app's sign-in flow and Home screen under Robolectric against the portal server
 * started by the harness, checking both the screens and the server's state. prefs() reads the
 * preference file the app writes its credentials to, and tokenOf() signs users in directly so a
 * test can change server data behind the app's back. started() drains the queue of launched
 * activities, so each call reports only what was opened since the previous one. cells(), badge(),
 * pullToRefresh() and drawFrames() turn Home's views and animations into plain strings and
 * completed gestures that the tests can assert on.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.materialdrawer.Drawer;
import com.nex3z.notificationbadge.NotificationBadge;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import portalstub.PortalServer;


/** Splash, sign-in (by hand and with stored credentials) and the Home screen. */
public class SignInHomeTest extends PortalHarness {

    /**
     * Username of the seeded student whose profile the welcome text and side menu assertions
     * expect.
     */
    static final String PRIYA = "737619104042";

    /**
     * Mode 0 is MODE_PRIVATE. The app keeps the keys "u", "p" and "lastPage" in this "App" file,
     * so the tests seed and inspect stored credentials here.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("App", 0);
    }

    /**
     * Signs in straight against the portal with the password hashed as the app stores it, and
     * returns the session token for later portal() calls made as that user. The empty user and
     * token fit a call made before any session exists.
     */
    static String tokenOf(String user, String password) throws Exception {
        return portal("login", new JSONObject().put("userName", user).put("password", AppUtils.md5(password)), "", "").getString("token");
    }

    /** The classes of the activities the app has started since the last call. */
    static List<String> started() {
        // Runs posted main-thread work first, so startActivity calls queued by clicks or callbacks
        // are in the queue before it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        Intent i;
        // getNextStartedActivity removes each intent it returns, so a later started() sees only
        // activities launched after this call.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The greedy pattern strips everything up to the last dot, so ".Home" or a fully
            // qualified name both become "Home".
            out.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return out;
    }

    @Test
    public void storedCredentialsSignInBySelfAndOpenAlertsCarriesThroughToAlerts() throws Exception {
        // The password is stored as its md5 hash, the same form the app saves after a manual
        // sign-in.
        prefs().edit().putString("u", PRIYA).putString("p", AppUtils.md5("student123")).apply();
        // Carries the flag a notification tap sets, so the test can follow it from Splash through
        // Login and Home to Alerts.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("openAlerts", true);
        Splash splash = Robolectric.buildActivity(Splash.class, push).setup().get();
        assertTrue(splash.isFinishing());
        Login login = next(Login.class);
        assertTrue(login.getIntent().getBooleanExtra("openAlerts", false));
        // The form's button is absent because Login signs in on its own when stored credentials
        // are valid.
        assertNull("no form while signing in by itself", login.findViewById(R.id.sign_in_btn));
        Home home = next(Home.class);
        assertTrue(login.isFinishing());
        assertTrue(home.getIntent().getBooleanExtra("openAlerts", false));
        waitFor("welcome", () -> screenText(home).contains("Welcome Priya Raman!"));
        // Home moves on to Alerts because the openAlerts flag reached it through both earlier
        // screens.
        Alerts alerts = next(Alerts.class);
        waitFor("alerts listed", () -> screenText(alerts).contains("Internal assessment II"));
    }

    @Test
    public void staleStoredCredentialsShowTheLoginForm() {
        // The hash of a different password makes the server reject the stored credentials, so
        // Login must fall back to the form and open nothing.
        prefs().edit().putString("u", PRIYA).putString("p", AppUtils.md5("old password")).apply();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor("login form", () -> login.findViewById(R.id.sign_in_btn) != null);
        assertTrue(login.findViewById(R.id.sign_in_btn).isShown());
        assertEquals(List.of(), started());
    }

    @Test
    public void storedCredentialsWhoseProfileCannotLoadShowTheForm() {
        prefs().edit().putString("u", PRIYA).putString("p", AppUtils.md5("student123")).apply();
        // The login itself succeeds, but the profile call fails, which must still leave the user
        // on the form.
        PortalServer.failCall("getProfile", 200);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        waitFor("login form", () -> login.findViewById(R.id.sign_in_btn) != null);
        assertEquals(List.of(), started());
    }

    @Test
    public void homeSaysWhenItsSubjectsCannotBeLoaded() {
        PortalServer.failCall("getAcademics", 200);
        signIn(PRIYA, "student123");
        waitFor("the message", () -> QuestionPaperTest.dialog("Unable to fetch all data.") != null);
    }

    @Test
    public void emptyUsernameOrPasswordShowsItsErrorOnTheField() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText user = login.findViewById(R.id.login_user_name);
        EditText password = login.findViewById(R.id.login_password);
        // Whitespace only counts as empty, so the check trims the username before testing it.
        user.setText("  ");
        password.setText("student123");
        login.findViewById(R.id.sign_in_btn).performClick();
        assertEquals("Username cannot be empty.", String.valueOf(user.getError()));
        assertNull(password.getError());

        user.setText(PRIYA);
        password.setText("");
        login.findViewById(R.id.sign_in_btn).performClick();
        assertEquals("Password cannot be empty.", String.valueOf(password.getError()));
        // Runs posted work before asserting that nothing was launched and that nothing was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), started());
        assertFalse(prefs().contains("u"));
    }

    @Test
    public void wrongPasswordShowsCredentialsErrorThenTheRightOnesAreStored() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(PRIYA);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.sign_in_btn).performClick();
        waitFor("credentials error", () -> dialogText().contains("Unable to login please check your credentials."));
        // Credentials are written only after a successful sign-in, never for a rejected one.
        assertFalse(prefs().contains("u"));
        assertEquals(List.of(), started());

        // Closes the error dialog so the second attempt starts from a clear screen.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) login.findViewById(R.id.login_password)).setText("student123");
        login.findViewById(R.id.sign_in_btn).performClick();
        next(Home.class);
        assertEquals(PRIYA, prefs().getString("u", null));
        // Only the hash of the password is kept, never the plain text.
        assertEquals(AppUtils.md5("student123"), prefs().getString("p", null));
        assertTrue(login.isFinishing());
    }

    /**
     * Joins the texts of each child of the holder into one row string, e.g. a tag row becomes
     * "Exam revision | 3 questions". Rows keep the holder's child order.
     */
    static List<String> cells(Home home, int holder) {
        android.view.ViewGroup g = home.findViewById(holder);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) out.add(String.join(" | ", texts(g.getChildAt(i))));
        return out;
    }

    static String badge(Home home) {
        NotificationBadge b = home.findViewById(R.id.badge);
        // A hidden badge gives "", so "no unread alerts" compares as the empty string.
        return b.getTextView().isShown() ? b.getTextView().getText().toString() : "";
    }

    @Test
    public void homeShowsWelcomeTagsThreadsAndBadgeAndPullToRefreshReloadsThem() throws Exception {
        Home home = signIn(PRIYA, "student123");
        // Five rows are four threads plus the trailing SEE MORE row.
        waitFor("threads", () -> cells(home, R.id.home_forum_holder).size() == 5);
        waitFor("tags", () -> cells(home, R.id.home_notes_recycler_view).size() == 2);
        waitFor("badge", () -> badge(home).equals("2"));
        assertTrue(screenText(home).contains("Welcome Priya Raman!"));
        assertEquals(List.of("Exam revision | 3 questions", "Doubts | 1 questions"), cells(home, R.id.home_notes_recycler_view));
        List<String> threads = cells(home, R.id.home_forum_holder);
        // Times are relative, so they are matched with ".* ago". The two spaces come from the
        // "Replies: " label's own trailing space followed by the " | " joiner.
        assertTrue(threads.get(0), threads.get(0).matches("Asked by You \\| .* ago \\| CS8691 \\| Good resources for search algorithms\\? \\| Replies:  \\| 0"));
        assertTrue(threads.get(1), threads.get(1).matches("Asked by You \\| .* ago \\| CS8591 \\| When should UDP be used instead of TCP\\? \\| Replies:  \\| 2"));
        assertTrue(threads.get(2), threads.get(2).matches("Arun Kumar \\| .* ago \\| CS8592 \\| Sequence vs collaboration diagram \\| Replies:  \\| 1"));
        assertTrue(threads.get(3), threads.get(3).matches("Arun Kumar \\| .* ago \\| CS8501 \\| Is every DFA also an NFA\\? \\| Replies:  \\| 1 \\| Answered"));
        assertEquals("SEE MORE", threads.get(4));

        // Tokens for two users, so the next calls change server data as those users while the app
        // is unaware.
        String arun = tokenOf("737619104015", "student456"), priya = tokenOf(PRIYA, "student123");
        // Another student posts a new thread, which should become Home's first row after the
        // refresh.
        portal("createNewThread", new JSONObject().put("author", "737619104015").put("title", "Sliding window size?")
                .put("content", "q").put("category", "CS8591"), "737619104015", arun);
        // Files a thread under one of the student's tags, which should raise the Doubts count from
        // 1 to 2.
        portal("addToNote", new JSONObject().put("_id", "5b7d00000000000000000013").put("noteId", "5e3c00000000000000000010")
                .put("type", "short"), PRIYA, priya);
        // Marks the student's topic alerts as read, which should clear the badge.
        portal("updateRead", new JSONObject().put("username", PRIYA).put("topic", "thirdcse").put("batch", 2019), PRIYA, priya);

        pullToRefresh(home);
        waitFor("new thread", () -> cells(home, R.id.home_forum_holder).get(0).startsWith("Arun Kumar | Just now | CS8591 | Sliding window size?"));
        waitFor("tag count", () -> cells(home, R.id.home_notes_recycler_view).contains("Doubts | 2 questions"));
        waitFor("badge cleared", () -> badge(home).isEmpty());
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The spinner must stop once all reloads have finished.
        waitFor("refresh ends", () -> !swipe.isRefreshing());
    }

    /** Drags the content down as a finger does, past the refresh distance. */
    static void pullToRefresh(Home home) {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        long t = android.os.SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Presses near the top, then moves down in 20 px steps to y = 1000 (50 moves), well past
        // the distance that triggers a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // Releasing past the trigger distance must have started the refresh before the listener is
        // reached.
        assertTrue(swipe.isRefreshing());
        // Robolectric runs the spinner's animation without the view's own end call, which is where
        // the layout tells its listener: make that call
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
    }

    /** Lets the clock run while the window draws, as view animations (refresh spinner, drawer) need. */
    static void drawFrames(Activity a, long millis) {
        android.view.View decor = a.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap valid before layout, since Bitmap.createBitmap rejects
        // a zero width or height.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        // Advances the clock 16 ms per frame, roughly 60 frames per second. For example, 1000 ms
        // gives 63 draw passes.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            // the frame time a window's draw pass hands to view animations
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", android.os.SystemClock.uptimeMillis());
            decor.draw(canvas);
        }
        // Runs anything the last draw pass posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        Home home = signIn(PRIYA, "student123");
        int[] buttons = {R.id.home_academics_btn, R.id.home_calendar_btn, R.id.home_previous_year_question_btn,
                R.id.home_notification_btn, R.id.home_add_new_thread_btn};
        List<String> opened = new ArrayList<>();
        // Calling started() after each click pairs each button with the single screen it opened,
        // in order.
        for (int b : buttons) {
            home.findViewById(b).performClick();
            opened.addAll(started());
        }
        assertEquals(List.of("Academics", "Calendar", "QuestionPapers", "Alerts", "NewThread"), opened);
    }

    static boolean drawerOpen(Activity a, String field) {
        // Reads the activity's private Drawer field by name. Home names it "drawerMenu" and
        // Profile names it "sideMenu".
        return ((Drawer) ReflectionHelpers.getField(a, field)).isDrawerOpen();
    }

    static List<String> clickEachEntry(Activity a) {
        ListView list = a.findViewById(R.id.side_menu_listview);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The entry's title is its adapter item's string form.
            String title = String.valueOf(list.getAdapter().getItem(i));
            // A freshly built row stands in for the clicked view. The position and the id are both
            // i.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // Produces strings such as "Forum -> Forum". An entry that opens nothing would read
            // "Forum -> ".
            opened.add(title + " -> " + String.join(",", started()));
        }
        return opened;
    }

    @Test
    public void homeSideMenuOpensClosesShowsTheUserAndOpensEachEntry() {
        Home home = signIn(PRIYA, "student123");
        home.findViewById(R.id.home_menu_btn).performClick();
        // Lets the drawer's open animation finish before isDrawerOpen is checked.
        drawFrames(home, 1000);
        assertTrue(drawerOpen(home, "drawerMenu"));
        assertEquals("Priya Raman", ((TextView) home.findViewById(R.id.side_menu_profile_name)).getText().toString());
        assertEquals("120 Points", ((TextView) home.findViewById(R.id.side_menu_point_text)).getText().toString());
        ImageView picture = home.findViewById(R.id.profile_image_view);
        // Waits until the profile picture has loaded and decoded to 96 pixels wide.
        waitFor("picture", () -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 96);
        // A second tap on the same button closes the drawer again.
        home.findViewById(R.id.home_menu_btn).performClick();
        drawFrames(home, 1000);
        assertFalse(drawerOpen(home, "drawerMenu"));
        home.findViewById(R.id.home_menu_btn).performClick();
        drawFrames(home, 1000);
        // Reopened above, the drawer is now closed with its own close image instead of the menu
        // button.
        home.findViewById(R.id.side_menu_close_img).performClick();
        drawFrames(home, 1000);
        assertFalse(drawerOpen(home, "drawerMenu"));

        assertEquals(List.of("Academics -> Academics", "Previous Year Question Papers -> QuestionPapers", "Forum -> Forum",
                "My Tags -> MyNotes", "Profile -> Profile"), clickEachEntry(home));
        // Profile is the last entry clicked, and opening it finishes Home.
        assertTrue("opening Profile finishes Home", home.isFinishing());
    }

    @Test
    public void profileSideMenuOpensFromItsButtonAndLeadsHome() {
        signIn(PRIYA, "student123");
        // Built directly, relying on the signed-in state that signIn left in the app.
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.findViewById(R.id.profile_menu_btn).performClick();
        drawFrames(profile, 1000);
        assertTrue(drawerOpen(profile, "sideMenu"));
        assertEquals("Priya Raman", ((TextView) profile.findViewById(R.id.side_menu_profile_name)).getText().toString());
        profile.findViewById(R.id.profile_menu_btn).performClick();
        drawFrames(profile, 1000);
        assertFalse(drawerOpen(profile, "sideMenu"));
        assertEquals(List.of("Home -> Home", "Academics -> Academics", "Previous Year Question Papers -> QuestionPapers",
                "Forum -> Forum", "My Tags -> MyNotes"), clickEachEntry(profile));
        assertTrue("going Home finishes Profile", profile.isFinishing());
    }

    @Test
    public void logoutTellsTheServerForgetsTheUserAndOpensLogin() throws Exception {
        Home home = signIn(PRIYA, "student123");
        // Waits for data to load, so the later check proves that logout cleared it.
        waitFor("threads", () -> !app().getForumData().isEmpty());
        // Keeps the session token so it can be tried against the server after logout.
        String token = app().getUser().getToken();
        assertEquals("success", portal("getProfile", new JSONObject().put("username", PRIYA), PRIYA, token).getString("status"));
        home.findViewById(R.id.home_menu_btn).performClick();
        drawFrames(home, 1000);
        home.findViewById(R.id.side_menu_logout_btn).performClick();
        next(Login.class);
        assertTrue(home.isFinishing());
        // Logout removes the credentials and the last-page key from the preferences.
        assertFalse(prefs().contains("u") || prefs().contains("p") || prefs().contains("lastPage"));
        assertTrue(app().getForumData().isEmpty() && app().getNotes().isEmpty() && app().getSubjects().isEmpty());
        // The same token, valid before logout, is now refused.
        assertEquals("the session ended on the server", "failure",
                portal("getProfile", new JSONObject().put("username", PRIYA), PRIYA, token).getString("status"));
        // A second user reads the profile, because the logged-out token can no longer do so, and
        // it must show a logout time.
        String other = tokenOf("737619104015", "student456");
        JSONObject time = portal("getProfile", new JSONObject().put("username", PRIYA), "737619104015", other).getJSONObject("data").getJSONObject("time");
        assertFalse(time.getString("logout").isEmpty());
    }

    @Test
    public void staffHomeShowsThreadsOfHerSubjectsAndHerAlertCount() {
        Home home = signIn("kecstaff01", "staff123");
        // The staff view lists three threads, drawn from her subjects.
        waitFor("threads", () -> cells(home, R.id.home_forum_holder).size() == 3);
        waitFor("badge", () -> badge(home).equals("2"));
        List<String> threads = cells(home, R.id.home_forum_holder);
        assertTrue(threads.get(0), threads.get(0).matches("Priya Raman \\| .* \\| CS8591 \\| When should UDP.*"));
        assertTrue(threads.get(1), threads.get(1).matches("Arun Kumar \\| .* \\| CS8501 \\| Is every DFA.*Answered"));
        assertTrue(threads.get(2), threads.get(2).matches("Asked by You \\| .* \\| CS8591 \\| Assignment 2 posted.*"));
        assertTrue(screenText(home).contains("Welcome Meena Sundaram!"));
    }

    @Test
    public void signInSubscribesTheUsersTopicsAndAHadTokenGoesToTheServer() {
        signIn(PRIYA, "student123");
        // The preference file in which the messaging library queues topic operations. As the
        // asserts read it, ",S!" marks a subscribe and ",U!" an unsubscribe.
        SharedPreferences iid = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0);
        // Waits until the queue ends with the subscribe to the user's own topic, which comes after
        // all the unsubscribes.
        waitFor("topic queue", () -> iid.getString("topic_operation_queue", "").endsWith(",S!thirdcse"));
        String queue = iid.getString("topic_operation_queue", "");
        assertTrue(queue, queue.startsWith(",S!allUsers,U!firstcse,U!firstit,U!firstmech,U!firstece,U!secondcse,"));
        // Splitting on ",U!" gives one more piece than there are unsubscribes, so length minus 1
        // counts them: 16.
        assertEquals("all sixteen year+department topics are left first", 16, queue.split(",U!").length - 1);

        // No instance-id service answers here (getInstanceId fails), so the step its token takes is run as the
        // listener runs it, and the server's answer, which the app prints, is read back.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Captures standard output, where the app prints the server's answer to the token update.
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            app().updateUserToken(PRIYA, "token-from-instance-id");
            waitFor("updateUser answer", () -> seen.toString().contains("TOKEN Updated"));
        } finally {
            // Restores standard output even if the wait fails, so later tests print normally.
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().contains("TOKEN Updated {\"status\":\"success\"}"));
    }
}
