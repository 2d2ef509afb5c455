/*
 * Shows a month calendar with event days highlighted and, beneath it, the events of the visible
 * month or of a tapped day. onCreate gets a department and year for loadEvents: a dialog asks for
 * them when the role is not "user", and otherwise they come from the profile. loadEvents maps both
 * to the labels the server expects, fetches events on a BackgroundTask, appends them to events and
 * passes their start days to highlightDays. highlightDays installs the day and page listeners.
 * These filter events by a prefix of the start string and pass the matches to showEvents.
 */
package com.ralvetro.kecportal;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.adapter.EventsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.DateUtils;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.materialcalendarview.CalendarView;
import com.ralvetro.kecportal.materialcalendarview.exceptions.OutOfDateRangeException;
import com.ralvetro.kecportal.model.CalendarEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendar extends AppCompatActivity {

    /**
     * Shared by the loader and every listener. Filtering compares each event's start string, which
     * begins with yyyy-MM-dd, against a date prefix.
     */
    List<CalendarEvent> events = new ArrayList<>();
    /**
     * Year of study and department code, set by loadUserDefaults or by the department dialog
     * before loadEvents reads them.
     */
    int year = 0;
    String dept = "";

    /**
     * All of its work is posted to the UI thread because loadEvents calls it from its background
     * work.
     */
    private void highlightDays(List<java.util.Calendar> dates) {
        runOnUiThread(() -> {
            CalendarView view = findViewById(R.id.calendarView);
            // An eventDate extra in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form moves the calendar to
            // that date. A date outside the view's range only prints the exception.
            if (getIntent() != null && getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("eventDate")) {

                String eventDate = getIntent().getExtras().getString("eventDate");
                Date d = DateUtils.formatter.parse(eventDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                try {
                    view.setDate(d);
                } catch (OutOfDateRangeException e) {
                    e.printStackTrace();
                }
            }

            // The listener removes itself first, so the scroll to the top happens once after the
            // next layout and not on every layout pass.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    NestedScrollView nestedScrollView = findViewById(R.id.scrollview);
                    nestedScrollView.fullScroll(NestedScrollView.FOCUS_UP);
                }
            });
            view.setHighlightedDays(dates);
            // Month pages that are already built are told to redraw so they pick up the new
            // highlights.
            view.viewPager.getAdapter().notifyDataSetChanged();
            view.setOnDayClickListener(eventDay -> {
                java.util.Calendar d = eventDay.getCalendar();
                int month = d.get(java.util.Calendar.MONTH) + 1;
                int day = d.get(java.util.Calendar.DAY_OF_MONTH);
                // Month and day are not zero-padded here, so the string is parsed and formatted
                // again to get the padded form that event starts use. Month 3 and day 5 give
                // yyyy-3-5, then yyyy-03-05.
                String dateStr = d.get(java.util.Calendar.YEAR) + "-" + month + "-" + day;
                Date date = DateUtils.formatter.parse(dateStr, "yyyy-MM-dd");
                dateStr = DateUtils.formatter.format(date, "yyyy-MM-dd");

                List<CalendarEvent> dayEvents = new ArrayList<>();
                for (CalendarEvent event : events) {
                    if (event.getStart().startsWith(dateStr))
                        dayEvents.add(event);
                }
                showEvents(dayEvents);
            });
            // Changing the month by tap or swipe replaces a tapped day's events with the whole
            // month's.
            view.setOnMonthClickListener(() -> {
                filterEventsForPage();
            });
            view.setOnPreviousPageChangeListener(() -> {
                filterEventsForPage();
            });
            view.setOnForwardPageChangeListener(() -> {
                filterEventsForPage();
            });
        });
    }

    private void showEvents(List<CalendarEvent> events) {
        runOnUiThread(() -> {
            RecyclerView scroller = findViewById(R.id.recyclerview);
            TextView errTxt = findViewById(R.id.noEventsError);
            // An empty list hides the recycler and shows the no-events message instead.
            if (events.isEmpty()) {
                errTxt.setVisibility(View.VISIBLE);
                scroller.setVisibility(View.GONE);
            } else {
                errTxt.setVisibility(View.GONE);
                scroller.setVisibility(View.VISIBLE);
                scroller.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                scroller.setAdapter(new EventsAdapter(this, events));
            }
        });
    }

    private void loadEvents() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Please wait");
        // The dialog cannot be cancelled by back or outside taps, so the calendar stays covered
        // until onFinished dismisses it.
        builder.progress(true, 0);
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        MaterialDialog dialog = builder.show();

        AppDelegate application = (AppDelegate) getApplication();

        // Years 1 to 3 map to words. Any other value, 4 included, falls through to "fourth".
        String c_year = "fourth";
        switch (year) {
            case 1: {
                c_year = "first";
                break;

            }
            case 2: {
                c_year = "second";
                break;

            }
            case 3: {
                c_year = "third";
                break;
            }
        }

        // Department codes map to short labels; an unlisted code keeps "a".
        String _dept = "a";
        switch (dept) {
            case "104": {
                /* Computer Science */
                _dept = "cse";
                break;
            }
            case "205": {
                /* Information Technology */
                _dept = "it";
                break;
            }
            case "114": {
                /* Mechanical */
                _dept = "mech";
                break;
            }
            case "106": {
                /* Electronic Communication */
                _dept = "ece";
                break;
            }
        }

        String finalYear = c_year;
        String finalDept = _dept;
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient("http://portal.example:8200/controllers/getEvents",
                        application.getUser().getUsername(), application.getUser().getToken());

                JSONObject body = new JSONObject();
                try {
                    body.put("year", finalYear);
                    body.put("dept", finalDept);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resp = client.sendJson(body);
                    try {
                        // A null response, a status other than "success" in any letter case, or a
                        // missing data array skips the highlights. The list is still filtered, so
                        // it shows the no-events message when nothing is stored.
                        if (resp != null && resp.has("status") && resp.getString("status").equalsIgnoreCase("success")
                                && resp.has("data")) {
                            JSONArray data = resp.getJSONArray("data");
                            List<java.util.Calendar> highDays = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                events.add(new CalendarEvent(obj));
                                java.util.Calendar date = java.util.Calendar.getInstance(Locale.getDefault());

                                // Both forms of start string are reduced to a day. Formatting to
                                // dd-MM-yyyy and parsing it back drops any time of day, so the
                                // highlight lands at midnight of the start day.
                                if (events.get(events.size()-1).getStart().contains("T")) {
                                    Date d = DateUtils.formatter.parse(events.get(events.size()-1).getStart(), "yyyy-MM-dd'T'HH:mm:ss");
                                    String start = DateUtils.formatter.format(d, "dd-MM-yyyy");
                                    date.setTime(DateUtils.formatter.parse(start, "dd-MM-yyyy"));
                                } else {
                                    Date d = DateUtils.formatter.parse(events.get(events.size()-1).getStart(), "yyyy-MM-dd");
                                    String start = DateUtils.formatter.format(d, "dd-MM-yyyy");
                                    date.setTime(DateUtils.formatter.parse(start, "dd-MM-yyyy"));
                                }
                                highDays.add(date);
                            }
                            // highlightDays posts its own work to the UI thread, and the month
                            // filter is posted after it from the same thread.
                            highlightDays(highDays);
                            runOnUiThread(() -> filterEventsForPage());
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    filterEventsForPage();
                                }
                            });
                        }
                    } catch (JSONException ignored) {}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                runOnUiThread(() -> {
                    if (dialog.isShowing())
                        dialog.dismiss();
                });
            }
        }).execute();
    }

    private void loadUserDefaults() {
        AppDelegate application = (AppDelegate) getApplication();
        year = application.getUser().getYearOfStudy();
        dept = application.getUser().getBatchCode();
        loadEvents();
    }

    private void setupBackButton() {
        findViewById(R.id.backBtn).setOnClickListener(view -> finish());
    }

    /**
     * Returns false for role "user", leaving loadUserDefaults to load that profile's year and
     * department. Other roles get a dialog. On OK, the spinner positions become a department code
     * and a year, then loadEvents runs; positions 1 and 2, for example, give "205" and year 3.
     * Cancelling loads nothing.
     */
    private boolean showDeptDialog() {
        AppDelegate application = (AppDelegate) getApplication();
        if (application.getUser().getRole().equals("user"))
            return false;

        Dialog dialog = new Dialog(this);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dept_choose);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialogInterface -> {

        });
        Spinner departmentSpinner = dialog.findViewById(R.id.departmentSpinner);
        Spinner yearSpinner = dialog.findViewById(R.id.yearSpinner);

        String[] departments = new String[]{
                "Computer Science",
                "Information Technology",
                "Mechanical",
                "Electronic Communication"
        };
        String[] years = new String[]{
                "First",
                "Second",
                "Third",
                "Fourth"
        };

        departmentSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, departments));
        yearSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, years));
        dialog.findViewById(R.id.okBtn).setOnClickListener(view -> {
            dialog.dismiss();

            int deptPos = departmentSpinner.getSelectedItemPosition();
            switch (deptPos) {
                case 0: {
                    /* Computer Science */
                    dept = "104";
                    break;
                }
                case 1: {
                    /* Information Technology */
                    dept = "205";
                    break;
                }
                case 2: {
                    /* Mechanical */
                    dept = "114";
                    break;
                }
                case 3: {
                    /* Electronic Communication */
                    dept = "106";
                    break;
                }
            }
            year = yearSpinner.getSelectedItemPosition() + 1;
            loadEvents();
        });
        dialog.show();
        return true;
    }

    /**
     * Only year and month form the prefix, padded by the same parse-and-format round trip, so
     * every event starting in the shown month is listed.
     */
    private void filterEventsForPage() {
        CalendarView view = findViewById(R.id.calendarView);
        java.util.Calendar date = view.getCurrentPageDate();
        int month = date.get(java.util.Calendar.MONTH);
        month += 1;
        int day = date.get(java.util.Calendar.DAY_OF_MONTH);
        String dateStr = date.get(java.util.Calendar.YEAR) + "-" + month;
        Date monthDate = DateUtils.formatter.parse(dateStr, "yyyy-MM");
        dateStr = DateUtils.formatter.format(monthDate, "yyyy-MM");

        List<CalendarEvent> dayEvents = new ArrayList<>();
        for (CalendarEvent event : events) {
            if (event.getStart().startsWith(dateStr))
                dayEvents.add(event);
        }
        showEvents(dayEvents);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        setupBackButton();

        if (!showDeptDialog())
            loadUserDefaults();
    }
}
