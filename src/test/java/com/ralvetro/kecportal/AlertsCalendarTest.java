/*
 * Drives the Alerts and Calendar screens under Robolectric against seeded portal data, comparing
 * what the views show with expected text. Static helpers read the views: items, itemWith and
 * alertTitles read a RecyclerView's attached rows, while page, days, highlighted and events read
 * the calendar's visible month page and the event list below it. Each test signs in, opens a
 * screen from Home, waits for the asynchronous loads and then taps views. portal and priyaOnPortal
 * query the server directly to check effects such as alerts marked read or deleted. serverDate
 * overwrites the app's held server date only after the app's own getDate calls have finished.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nex3z.notificationbadge.NotificationBadge;
import com.ralvetro.kecportal.adapter.EventsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.materialcalendarview.CalendarView;
import com.ralvetro.kecportal.model.CalendarEvent;
import com.ralvetro.kecportal.model.UserProfile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Alerts screen (list, read, clear, tap to Calendar) and the Calendar screen. */
public class AlertsCalendarTest extends PortalHarness {

    /**
     * Username of the seeded student account; the tests sign in with it using student123 and query
     * its alerts on the portal.
     */
    static final String PRIYA = "737619104042";
    /** The seed's events fall in the month the portal was loaded in ("$MONTH"). */
    static final String MONTH = new SimpleDateFormat("yyyy-MM").format(new Date());

    /** Calls the portal with the signed-in user's session, as another device of the same user would. */
    static JSONObject portal(String controller, JSONObject body) throws Exception {
        // Sends the current user's username and token, so the call carries the signed-in session
        // rather than a new one.
        return portal(controller, body, app().getUser().getUsername(), app().getUser().getToken());
    }

    /** Priya's alerts on the portal: unread count (getAlertCount) or shown alerts (getAlerts). */
    static int priyaOnPortal(String controller) {
        try {
            // The same body serves both controllers: the username with the topic and batch the
            // student's alerts are addressed to.
            JSONObject r = portal(controller, new JSONObject().put("username", PRIYA).put("topic", "thirdcse").put("batch", 2019));
            // getAlertCount answers with a count field; getAlerts answers with a data array whose
            // length is the number of alerts still shown to the user.
            return controller.equals("getAlertCount") ? r.getInt("count") : r.getJSONArray("data").length();
        } catch (Exception e) {
            // The method declares no checked exceptions, so any failure is rethrown as an
            // AssertionError and the helper can be called inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /** The number Home's badge shows, or "" when the badge is hidden (after its hide animation). */
    static String badge(Home home) {
        NotificationBadge b = home.findViewById(R.id.badge);
        // The bitmap is at least 1 by 1, because createBitmap rejects a zero width or height,
        // which a badge that has not been laid out can have.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, b.getWidth()), Math.max(1, b.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        b.draw(canvas); // lets the badge's hide animation run
        View container = (View) b.getTextView().getParent();
        // The text view's parent container decides visibility; a hidden badge yields an empty
        // string, which is why callers test isEmpty.
        return container.getVisibility() == View.VISIBLE ? b.getTextView().getText().toString() : "";
    }

    /** Home shown again (the user came back to it): it pauses and resumes. */
    static void backTo(Home home) {
        // Pausing before resuming puts Home through the same pause and resume callbacks it gets
        // when the user returns to it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    static List<View> items(RecyclerView list) {
        List<View> out = new ArrayList<>();
        // Only the rows currently attached as children are returned, not every adapter item; with
        // no adapter set the list is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    static View itemWith(RecyclerView list, String text) {
        // An item matches when any text inside it equals the given text; on failure every text in
        // the list is reported, to help diagnosis.
        for (View v : items(list)) if (texts(v).contains(text)) return v;
        throw new AssertionError("no item " + text + " in " + texts(list));
    }

    static List<String> alertTitles(Alerts a) {
        List<String> out = new ArrayList<>();
        // Titles come back in on-screen order, which the tests compare against the expected order
        // of alerts.
        for (View v : items(a.findViewById(R.id.alert_list))) out.add(((TextView) v.findViewById(R.id.alert_title)).getText().toString());
        return out;
    }

    static Alerts openAlerts(Home home) {
        home.findViewById(R.id.home_notification_btn).performClick();
        Alerts alerts = next(Alerts.class);
        // The adapter is set only once the alerts have loaded, so its presence marks the list as
        // ready.
        waitFor("alerts loaded", () -> ((RecyclerView) alerts.findViewById(R.id.alert_list)).getAdapter() != null);
        return alerts;
    }

    // ---- Calendar helpers

    static ViewGroup page(Calendar c) {
        CalendarView view = c.findViewById(R.id.calendarView);
        // Each month page is tagged with its pager position, so looking up the current item's tag
        // finds the page that is visible.
        return view.viewPager.findViewWithTag(view.viewPager.getCurrentItem());
    }

    static String pageTitle(Calendar c) {
        // The page's first child is its header; the header's second child holds the month title,
        // while the tests click its third and first children to move forward and back a month.
        return texts(((ViewGroup) page(c).getChildAt(0)).getChildAt(1)).get(0);
    }

    static List<TextView> days(Calendar c) {
        List<TextView> out = new ArrayList<>();
        ViewGroup page = page(c);
        // Children from index 2 on are week rows.
        for (int w = 2; w < page.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) page.getChildAt(w);
            for (int i = 0; i < week.getChildCount(); i++)
                if (((TextView) week.getChildAt(i)).length() > 0) out.add((TextView) week.getChildAt(i));
        }
        return out;
    }

    static List<Integer> highlighted(Calendar c) {
        List<Integer> out = new ArrayList<>();
        // A day counts as highlighted when its background is a GradientDrawable; the day number is
        // parsed back from the cell's text.
        for (TextView d : days(c)) if (d.getBackground() instanceof GradientDrawable) out.add(Integer.valueOf(d.getText().toString()));
        return out;
    }

    static void tapDay(Calendar c, int day) {
        days(c).get(day - 1).performClick();
        // Idling the main looper runs the work the click posted, so the event list is updated
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each listed event as "title | description | status", or "No events". */
    static List<String> events(Calendar c) {
        // A visible noEventsError short-circuits to a single "No events" entry, whatever the
        // recycler still holds.
        if (c.findViewById(R.id.noEventsError).getVisibility() == View.VISIBLE) return Arrays.asList("No events");
        List<String> out = new ArrayList<>();
        for (View v : items(c.findViewById(R.id.recyclerview)))
            out.add(((TextView) v.findViewById(R.id.title)).getText() + " | " + ((TextView) v.findViewById(R.id.description)).getText()
                    + " | " + ((TextView) v.findViewById(R.id.statusText)).getText());
        return out;
    }

    static List<String> eventTitles(Calendar c) {
        List<String> out = new ArrayList<>();
        // The pipe is escaped because split takes a regex; the first part is the title.
        for (String e : events(c)) out.add(e.split(" \\| ")[0]);
        return out;
    }

    static Calendar openCalendar(Home home) {
        home.findViewById(R.id.home_calendar_btn).performClick();
        // This Calendar is the app's activity class, which is why the tests spell out
        // java.util.Calendar whenever they do date arithmetic.
        return next(Calendar.class);
    }

    /** Sets the date the app holds as the server's, once the app's own getDate calls are done. */
    static void serverDate(String date) throws Exception {
        // The wait holds until the held date is a whole number of seconds and running reports no
        // UserProfile task; only then is the date replaced, so the app cannot overwrite it
        // afterwards.
        waitFor("getDate calls", () -> app().getUser().serverDate.getTime() % 1000 == 0 && !running(UserProfile.class.getName()));
        // The pattern has minute precision and is parsed in the default time zone; for example
        // MONTH + "-12T10:00" makes 10:00 on day 12 the moment event statuses are judged against.
        app().getUser().serverDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(date);
    }

    // ---- alerts and the calendar as a user meets them

    @Test
    public void alertsListedReadTappedToCalendarAndCleared() throws Exception {
        Home home = signIn(PRIYA, "student123");
        // The badge shows 2 while the list below shows 3 alerts, so one of the seeded alerts
        // starts out already read.
        waitFor("badge of unread alerts", () -> badge(home).equals("2"));

        Alerts alerts = openAlerts(home);
        assertTrue(screenText(alerts).contains("3 Alerts"));
        assertEquals(Arrays.asList("Internal assessment II", "Campus Wi-Fi maintenance", "Lab record submission"), alertTitles(alerts));

        // shown alerts are marked read: Home's badge drops when the user is back
        waitFor("alerts read on the portal", () -> priyaOnPortal("getAlertCount") == 0);
        // The unread count is awaited on the portal first, so the badge refresh that follows
        // resuming Home sees zero.
        backTo(home);
        waitFor("badge cleared", () -> badge(home).isEmpty());

        // an alert without an eventDate does nothing; one with it opens Calendar at that date
        RecyclerView list = alerts.findViewById(R.id.alert_list);
        itemWith(list, "Campus Wi-Fi maintenance").performClick();
        // No activity is started, so the tap on an alert without an eventDate is ignored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        itemWith(list, "Internal assessment II").performClick();
        Calendar calendar = next(Calendar.class);
        // The extra is the alert's eventDate string passed through unchanged: day 20 of MONTH at
        // 04:30 UTC.
        assertEquals(MONTH + "-20T04:30:00.000Z", calendar.getIntent().getStringExtra("eventDate"));
        waitFor("events", () -> !highlighted(calendar).isEmpty());
        // The page title in "MMMM yyyy" form shows that the calendar opened at the event's month.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new SimpleDateFormat("yyyy-MM").parse(MONTH)), pageTitle(calendar));

        // Clear empties the list, and the alerts stay gone
        alerts.findViewById(R.id.clearBtn).performClick();
        // Clear empties the screen at once; the deletion on the portal is awaited separately
        // below.
        assertTrue(screenText(alerts).contains("No Alerts"));
        waitFor("alerts deleted on the portal", () -> priyaOnPortal("getAlerts") == 0);
        alerts.finish();
        // Reopening from Home loads the alerts again, so an empty list here shows that the
        // deletion persisted on the server.
        Alerts again = openAlerts(home);
        assertTrue(screenText(again).contains("No Alerts"));
        assertEquals(0, alertTitles(again).size());
    }

    @Test
    public void studentCalendarShowsTheirEventsByMonthAndDay() throws Exception {
        Home home = signIn(PRIYA, "student123");
        Calendar calendar = openCalendar(home);
        // Events load asynchronously; four are seeded for this month.
        waitFor("the month's events", () -> events(calendar).size() == 4);
        // Each event day is highlighted, and the listed titles follow day order: 5, 12, 20 and 27.
        assertEquals(Arrays.asList(5, 12, 20, 27), highlighted(calendar));
        assertEquals(Arrays.asList("Guest lecture: Cloud computing", "Networks lab exam", "Internal assessment II", "Symposium"),
                eventTitles(calendar));

        serverDate(MONTH + "-12T10:00");
        // For a MONTH of form yyyy-MM this builds "-MM-yyyy", which matches the dd-MM-yyyy date in
        // each event's description.
        String d = "-" + MONTH.substring(5) + "-" + MONTH.substring(0, 4);
        tapDay(calendar, 5);
        // Day 5 lies before the server date of 10:00 on day 12, so that event is Completed.
        assertEquals(Arrays.asList("Guest lecture: Cloud computing | 05" + d + " 10:00 AM to 11:30 AM | Completed"), events(calendar));
        tapDay(calendar, 12);
        // The 09:00 to 11:00 slot on day 12 contains 10:00, so the status is Progress.
        assertEquals(Arrays.asList("Networks lab exam | 12" + d + " 09:00 AM to 11:00 AM | Progress"), events(calendar));
        tapDay(calendar, 20);
        // Day 20 is after the server date, so the event is Upcoming.
        assertEquals(Arrays.asList("Internal assessment II | 20" + d + " 09:30 AM to 11:30 AM | Upcoming"), events(calendar));
        tapDay(calendar, 13);
        // Tapping a day with no event lists nothing, which shows that the list follows the tapped
        // day.
        assertEquals(Arrays.asList("No events"), events(calendar));

        // paging: next month has none, back again lists this month's four
        String title = pageTitle(calendar);
        ((ViewGroup) page(calendar).getChildAt(0)).getChildAt(2).performClick();
        // Waiting for the title to change confirms the page turned before the event list is read.
        waitFor("next month", () -> !pageTitle(calendar).equals(title));
        assertEquals(Arrays.asList("No events"), events(calendar));
        ((ViewGroup) page(calendar).getChildAt(0)).getChildAt(0).performClick();
        waitFor("back", () -> pageTitle(calendar).equals(title));
        assertEquals(4, events(calendar).size());
    }

    @Test
    public void staffChooseDepartmentAndYearFirst() {
        // Staff have no department or year of their own, so Calendar first shows a dialog asking
        // for both.
        Home home = signIn("kecstaff01", "staff123");
        Calendar calendar = openCalendar(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.departmentSpinner)).setSelection(1); // Information Technology
        ((Spinner) dialog.findViewById(R.id.yearSpinner)).setSelection(2); // Third
        dialog.findViewById(R.id.okBtn).performClick();
        waitFor("IT third-year events", () -> !highlighted(calendar).isEmpty());
        // Only the chosen department and year's single event, on day 12, is highlighted and
        // listed.
        assertEquals(Arrays.asList(12), highlighted(calendar));
        assertEquals(Arrays.asList("Web lab exam"), eventTitles(calendar));
    }

    // ---- dates, roles and event times

    @Test
    public void eventDateInAnotherMonthListsThatMonthsEvents() {
        signIn(PRIYA, "student123");
        // java.util.Calendar adds the month, rolling December over into January of the next year.
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.MONTH, 1);
        String nextMonth = new SimpleDateFormat("yyyy-MM").format(next.getTime());
        // The activity is built directly with the eventDate extra, as an alert tap would start it,
        // set to day 3 of next month.
        Calendar calendar = Robolectric.buildActivity(Calendar.class,
                new Intent(app(), Calendar.class).putExtra("eventDate", nextMonth + "-03T04:30:00.000Z")).setup().get();
        // The events field already holds this month's four events, and the wait also lets the
        // latest dialog close, so the checks below see the settled screen.
        waitFor("events loaded", () -> calendar.events.size() == 4 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(next.getTime()), pageTitle(calendar));
        // The page shows next month, so none of the four loaded events is highlighted or listed,
        // even though they are loaded.
        assertEquals(Arrays.asList(), highlighted(calendar));
        assertEquals(Arrays.asList("No events"), events(calendar));
    }

    @Test
    public void staffAlertsAreTheirOwnAndClearingKeepsOthersAlerts() {
        Home home = signIn("kecstaff01", "staff123");
        Alerts alerts = openAlerts(home);
        // The staff account sees only its own two alerts, in this order.
        assertEquals(Arrays.asList("Staff meeting", "Campus Wi-Fi maintenance"), alertTitles(alerts));
        alerts.findViewById(R.id.clearBtn).performClick();
        // The lambda catches checked exceptions itself and rethrows them as AssertionError.
        waitFor("staff alerts deleted", () -> {
            try {
                return portal("getAlerts", new JSONObject().put("username", "kecstaff01")).getJSONArray("data").length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The student's three alerts remain, so Clear deletes only the signed-in user's alerts.
        assertEquals(3, priyaOnPortal("getAlerts"));
    }

    @Test
    public void eventWithoutEndIsJudgedByDayAlone() throws Exception {
        Calendar calendar = openCalendar(signIn(PRIYA, "student123"));
        waitFor("the month's events", () -> events(calendar).size() == 4);
        // The server date is set to 10:00 on day 12, the same moment as the earlier test.
        serverDate(MONTH + "-12T10:00");
        List<CalendarEvent> list = new ArrayList<>();
        // org.json accepts these relaxed literals with single quotes and unquoted keys. The first
        // event has no end key and the second has an empty one.
        for (String e : new String[]{"{title:'Earlier today',start:'" + MONTH + "-12T09:00:00'}",
                "{title:'Later today',start:'" + MONTH + "-12T11:00:00',end:''}",
                "{title:'Yesterday',start:'" + MONTH + "-11T11:00:00'}", "{title:'Tomorrow',start:'" + MONTH + "-13T09:00:00'}"})
            list.add(new CalendarEvent(new JSONObject(e)));
        ((RecyclerView) calendar.findViewById(R.id.recyclerview)).setAdapter(new EventsAdapter(calendar, list));
        // Waiting for the first title ensures the new adapter's rows replaced the old ones.
        waitFor("bound", () -> eventTitles(calendar).indexOf("Earlier today") == 0);
        List<String> status = new ArrayList<>();
        // The greedy .* removes everything up to the last " | ", leaving only the status.
        for (String e : events(calendar)) status.add(e.replaceAll(".* \\| ", ""));
        // Both events on day 12 are Progress, even the one starting at 11:00, after 10:00, so an
        // event with no end is judged by its day alone.
        assertEquals(Arrays.asList("Progress", "Progress", "Completed", "Upcoming"), status);
    }

    @Test
    public void theCalendarScrollsUpOnceThenStaysWhereTheUserScrolls() {
        Calendar calendar = openCalendar(signIn(PRIYA, "student123"));
        waitFor("the month's events", () -> events(calendar).size() == 4);
        androidx.core.widget.NestedScrollView scroll = calendar.findViewById(R.id.scrollview);
        // The view is scrolled away from the top by hand before any further layout.
        scroll.scrollTo(0, 100);
        assertEquals(100, scroll.getScrollY());
        calendar.findViewById(R.id.calendarView).requestLayout();
        // A layout request followed by drawn frames gives the calendar a chance to scroll on its
        // own again.
        SignInHomeTest.drawFrames(calendar, 1000);
        // The position is unchanged, so the calendar's scroll to the top happens only once and not
        // on every later layout.
        assertEquals(100, scroll.getScrollY());
    }

    @Test
    public void eventAtNoonIsShownAsPmAndJudgedBy24HourTime() throws Exception {
        Calendar calendar = openCalendar(signIn(PRIYA, "student123"));
        waitFor("the month's events", () -> events(calendar).size() == 4);
        // The server time is 12:10 on day 22, twenty minutes before the event starts.
        serverDate(MONTH + "-22T12:10");
        List<CalendarEvent> list = Arrays.asList(new CalendarEvent(new JSONObject(
                "{title:'Seminar',start:'" + MONTH + "-22T12:30:00',end:'" + MONTH + "-22T13:30:00'}")));
        ((RecyclerView) calendar.findViewById(R.id.recyclerview)).setAdapter(new EventsAdapter(calendar, list));
        waitFor("bound", () -> eventTitles(calendar).equals(Arrays.asList("Seminar")));
        String d = "22-" + MONTH.substring(5) + "-" + MONTH.substring(0, 4);
        // Times are shown on a 12-hour clock as 12:30 PM and 01:30 PM, while the status compares
        // 24-hour times, so 12:30 is later than 12:10 and the event is Upcoming.
        assertEquals(Arrays.asList("Seminar | " + d + " 12:30 PM to 01:30 PM | Upcoming"), events(calendar));
    }
}
