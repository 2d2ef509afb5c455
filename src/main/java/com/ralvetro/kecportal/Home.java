/*
 * Home screen: shows a welcome line, a horizontal strip of notes, a preview of forum threads and
 * an alert badge, and sends button taps to the other screens. onCreate registers with EventBus,
 * builds the side menu and starts loading notes and forum data. Swipe-to-refresh repeats those
 * loads plus the alert count, while onResume and notification events refresh the badge. The forum
 * preview reads the shared AppDelegate map, which mixes Question values with "page" and
 * "seeMoreHide" keys. Results can arrive off the main thread, so every view update goes through
 * the main looper or runOnUiThread.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.materialdrawer.Drawer;
import com.nex3z.notificationbadge.NotificationBadge;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.adapter.TagsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.ProgressListener;
import com.ralvetro.kecportal.helper.SideMenu;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.helper.TimeAgo;
import com.ralvetro.kecportal.model.Question;
import com.ralvetro.kecportal.model.Tag;
import com.ralvetro.kecportal.ui.DialogManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built in onCreate. onClick toggles it, so it must exist before any tap.
     */
    private Drawer drawerMenu;

    /**
     * Loads subjects first, then the first forum page of 4 threads, and redraws the forum preview.
     * A successful subject load re-enters this method to reach the thread request. A failed one
     * dismisses open dialogs and shows a network error dialog.
     */
    private void loadAppData() {
        AppDelegate appDelegate = (AppDelegate) getApplication();
        if (appDelegate.getSubjects().isEmpty()) {
            appDelegate.loadSubjects(success -> {
                if (success) {
                    loadAppData();
                } else {
                    new Handler(getMainLooper()).post(() -> {
                        dismissDialogs();

                        try {
                            // Any exception thrown while building or showing the dialog is
                            // swallowed.
                            DialogManager.getInstance().addDialog(
                                    DialogManager.getInstance().createDialogBuilder(Home.this)
                                            .content("Please check your network connection or refresh. Unable to fetch all data.")
                                            .show());
                        } catch (Exception ignored) {

                        }
                    });
                }
                setRefreshing(false);
            });
        } else {
            appDelegate.loadThreads(1, 4, success -> {
                // The preview is redrawn whether or not the load succeeded, showing whatever the
                // shared map holds.
                new Handler(Looper.getMainLooper()).post(this::populateForumHolder);
                setRefreshing(false);
            });
        }

    }

    /**
     * Asks the server for the alert count on a BackgroundTask worker and sets the badge on the UI
     * thread. IOExceptions are only printed and leave the badge unchanged.
     */
    private void fetchAlertCount() {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                AppDelegate appDelegate = (AppDelegate) getApplication();
                JsonHttpClient httpClient = new JsonHttpClient("http://portal.example:8200/controllers/getAlertCount",appDelegate.getUser().getUsername(), appDelegate.getUser().getToken());

                JSONObject jsonObject = new JSONObject();
                try {
                    // The request body depends on role. "user" sends username, a course label from
                    // year of study and batch code, and batch. staff, manager and admin send only
                    // username. Any other role sends an empty object.
                    if (appDelegate.getUser().getRole().equals("user")) {
                        jsonObject.put("username", appDelegate.getUser().getUsername());
                        jsonObject.put("topic", AppUtils.getCourseLabel(appDelegate.getUser().getYearOfStudy(), appDelegate.getUser().getBatchCode()));
                        // The age code is parsed as a decimal integer and offset by 2000. A
                        // non-numeric code throws NumberFormatException, which the JSONException
                        // handler does not catch.
                        jsonObject.put("batch", Integer.parseInt(appDelegate.getUser().getAgeCode()) + 2000);
                    } else if (appDelegate.getUser().getRole().equals("staff") || appDelegate.getUser().getRole().equals("manager") || appDelegate.getUser().getRole().equals("admin")) {
                        jsonObject.put("username", appDelegate.getUser().getUsername());
                    }
                } catch (JSONException ignored) {

                }

                JSONObject object = null;
                try {
                    object = httpClient.sendJson(jsonObject);
                    try {
                        // Only a success status that comes with a count key sets the badge from
                        // the count. Any other parsed reply clears it.
                        if (object != null && object.has("status") && object.getString("status").equalsIgnoreCase("success") && object.has("count")) {
                            final int count = object.getInt("count");

                            runOnUiThread(() -> {
                                NotificationBadge badge = findViewById(R.id.badge);
                                // A zero or negative count clears the badge instead of showing a
                                // number.
                                if (count > 0) {
                                    badge.setText(String.valueOf(count), true);
                                } else {
                                    badge.clear();
                                }
                            });

                        } else {
                            runOnUiThread(() -> {
                                NotificationBadge badge = findViewById(R.id.badge);
                                badge.clear();
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Posts to the main looper, so the load callbacks can call it from any thread.
     */
    void setRefreshing(boolean refresh) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_container);
            refreshLayout.setRefreshing(refresh);
        });

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the notes, the forum preview and the alert count. loadAppData
        // turns the spinner off.
        loadNotes();
        loadAppData();
        fetchAlertCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_add_new_thread_btn:
                startActivity(new Intent(Home.this, NewThread.class));
                break;
            case R.id.home_menu_btn:
                // Toggles the side menu open or closed.
                if (drawerMenu.isDrawerOpen()) {
                    drawerMenu.closeDrawer();
                } else if (!drawerMenu.isDrawerOpen()) {
                    drawerMenu.openDrawer();
                }
                break;
            case R.id.home_notification_btn:
                Intent notificationIntent = new Intent(Home.this, Alerts.class);
                Home.this.startActivity(notificationIntent);
                break;
            case R.id.home_previous_year_question_btn:
                startActivity(new Intent(Home.this, QuestionPapers.class));
                break;
            case R.id.home_academics_btn:
                startActivity(new Intent(Home.this, Academics.class));
                break;
            case R.id.home_calendar_btn:
                startActivity(new Intent(Home.this, com.ralvetro.kecportal.Calendar.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        final AppDelegate delegate = (AppDelegate) getApplication();
        delegate.subscribeTopics(this);

        EventBus.getDefault().register(this);

        // Each creation of the home screen stores 0 under "lastPage" in the private "App"
        // preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("App", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("lastPage", 0);
        editor.apply();

        drawerMenu = new SideMenu(this).createSideMenu();
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);

        showWelcome();
        setupClickListeners();

        // The spinner runs until loadAppData reports completion. The alert count is left to
        // onResume, which follows onCreate.
        setRefreshing(true);

        loadNotes();
        loadAppData();

        // The "openAlerts" extra, whatever its value, opens the alerts screen on top of this one.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("openAlerts")) {
            Intent notificationIntent = new Intent(Home.this, Alerts.class);
            Home.this.startActivity(notificationIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. Only NOTIFICATION events refetch the badge count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppUtils.NotificationType type) {
        if (type == AppUtils.NotificationType.NOTIFICATION) {
            fetchAlertCount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        fetchAlertCount();
    }

    public void dismissDialogs() {
        DialogManager.getInstance().dismissAll();
    }

    // Back navigation is disabled on the home screen.
    @Override
    public void onBackPressed() {
    }

    void setupClickListeners() {
        findViewById(R.id.home_academics_btn).setOnClickListener(this);
        findViewById(R.id.home_menu_btn).setOnClickListener(this);
        findViewById(R.id.home_notification_btn).setOnClickListener(this);
        findViewById(R.id.home_previous_year_question_btn).setOnClickListener(this);
        findViewById(R.id.home_search_btn).setOnClickListener(this);
        findViewById(R.id.home_add_new_thread_btn).setOnClickListener(this);
        findViewById(R.id.home_calendar_btn).setOnClickListener(this);
    }

    /**
     * Clears open dialogs, asks AppDelegate for notes, and rebuilds the strip on the UI thread
     * when they arrive.
     */
    void loadNotes() {
        dismissDialogs();
        ((AppDelegate) getApplication()).loadNotes(data -> runOnUiThread(() -> {
            dismissDialogs();
            setupNotesRecycler();
        }));
    }

    void showWelcome() {
        AppDelegate appDelegate = (AppDelegate) getApplication();
        TextView textView = findViewById(R.id.home_welcome_text_view);
        // Produces "Welcome <full name>!".
        textView.setText(String.format(Locale.getDefault(), "%s %s!", "Welcome", appDelegate.getUser().getFullName()));
    }

    /**
     * Rebuilds the home forum preview from scratch: one thread_cell per Question in map order,
     * then a SEE MORE button that opens Forum when seeMoreHide is stored as false. The "No
     * Activities!" placeholder appears only when the map has no entries at all, control keys
     * included.
     */
    void populateForumHolder() {
        LinearLayout linearLayout = findViewById(R.id.home_forum_holder);
        linearLayout.removeAllViews();
        AppDelegate appDelegate = (AppDelegate) getApplication();
        LinkedHashMap<String, Object> data = appDelegate.getForumData();
        if (data.isEmpty()) {
            TextView tv = new TextView(Home.this);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tv.setTextColor(ContextCompat.getColor(Home.this, android.R.color.darker_gray));
            tv.setText("No Activities!");
            linearLayout.addView(tv);
        }
        for (Map.Entry<String, Object> item : data.entrySet()) {
            if (!item.getKey().equals("page") && !item.getKey().equals("seeMoreHide")) {
                Question question = (Question) item.getValue();
                View cell = getLayoutInflater().inflate(R.layout.thread_cell, null);
                bindThreadCell(cell, question);
                linearLayout.addView(cell);
            }
        }
        // Without a stored flag the button stays hidden.
        boolean seeMoreHidden = true;
        if (data.containsKey("seeMoreHide")) {
            seeMoreHidden = (boolean) data.get("seeMoreHide");
        }
        if (!seeMoreHidden) {
            Button button = new Button(Home.this);
            button.setGravity(Gravity.CENTER);
            button.setBackground(ContextCompat.getDrawable(Home.this, R.drawable.blue_btn_bg));
            button.setText("SEE MORE");
            button.setTextColor(Color.WHITE);
            linearLayout.addView(button);
            button.setOnClickListener(v -> {
                Intent intent = new Intent(Home.this, Forum.class);
                startActivity(intent);
            });
        }
    }

    /**
     * Horizontal strip of notes. The old adapter is cleared before the new one is set, so every
     * cell is rebound.
     */
    void setupNotesRecycler() {
        RecyclerView recyclerView = findViewById(R.id.home_notes_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(null);
        recyclerView.setAdapter(new TagsAdapter(this, ((AppDelegate) getApplication()).getNotes(), false, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // progress is used as an index into the notes' values. The value at that position
                // is passed to Notes as the "data" extra, and out-of-range indexes are ignored.
                AppDelegate delegate = (AppDelegate) getApplication();
                if (progress < delegate.getNotes().size()) {
                    Intent intent = new Intent(Home.this, Notes.class);
                    intent.putExtra("data", (Tag) delegate.getNotes().values().toArray()[progress]);
                    startActivity(intent);
                }
            }
        }));
    }

    /**
     * Fills one thread_cell view from question and makes its card open ViewThread with the
     * thread's tid and forum id.
     */
    private void bindThreadCell(View cell, final Question question) {
        AppDelegate appDelegate = (AppDelegate) getApplication();
        if (!question.getAuthor().getDp().isEmpty()) {
            CircleImageView profileImageView = cell.findViewById(R.id.thread_profile_image_view);

            if (!question.getAuthor().getDp().isEmpty()) {
                // The user's own avatar gets the cache-buster suffix, so a changed picture is
                // fetched again. Other authors load the plain path. Both show profile_empty until
                // the image loads.
                if (question.getAuthor().getUsername().equals(appDelegate.getUser().getUsername())) {
                    RequestCreator requestCreator = AppUtils.getPicasso(Home.this).load("http://portal.example:8200/" + question.getAuthor().getDp() + appDelegate.getUser().getCacheBuster());
                    requestCreator.priority(Picasso.Priority.HIGH);
                    requestCreator.placeholder(R.drawable.profile_empty);
                    requestCreator.into(profileImageView);
                } else {
                    RequestCreator requestCreator = AppUtils.getPicasso(Home.this).load("http://portal.example:8200/" + question.getAuthor().getDp());
                    requestCreator.priority(Picasso.Priority.HIGH);
                    requestCreator.placeholder(R.drawable.profile_empty);
                    requestCreator.into(profileImageView);
                }
            }
        }
        // The first two name parts are joined and compared with the user's full name, ignoring
        // spaces and case. A match renders "Asked by You" with You in bold; otherwise the two
        // names are shown separated by a space.
        String askedPersonName = appDelegate.getUser().getFullName().replaceAll(" ", "").toLowerCase().equals((question.getAuthor().getNames()[0] + question.getAuthor().getNames()[1]).replaceAll(" ", "").toLowerCase()) ? "Asked by <b>You</b>" : question.getAuthor().getNames()[0] + " " + question.getAuthor().getNames()[1];
        // Removes literal "null" text, which string concatenation produces when a name part is
        // null.
        askedPersonName = askedPersonName.replaceAll("null", "");
        askedPersonName = askedPersonName.replaceAll("NULL", "");
        TextView subCodeTextView = cell.findViewById(R.id.subject_code_textview);
        subCodeTextView.setText(question.getCategory());
        TextView replyTextView = cell.findViewById(R.id.reply_textview);
        // The reply count is the size of the replies list.
        replyTextView.setText(String.format(Locale.getDefault(), "%d", question.getReplies().size()));
        TextView statusTextView = cell.findViewById(R.id.forum_status_text);
        // The status label is hidden, keeping its space, while bestAnswer is "0".
        statusTextView.setVisibility(question.getBestAnswer().equals("0") ? View.INVISIBLE : View.VISIBLE);
        TextView askedByTextView = cell.findViewById(R.id.asked_by_textview);
        // FROM_HTML_MODE_LEGACY needs API 24. Older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            askedByTextView.setText(Html.fromHtml(askedPersonName, Html.FROM_HTML_MODE_LEGACY));
        } else {
            askedByTextView.setText(Html.fromHtml(askedPersonName));
        }

        // Post times are parsed as GMT timestamps with milliseconds and a literal Z. A parse
        // failure leaves the time view as inflated.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            long  messageTimeStamp = simpleDateFormat.parse(question.getTime()).getTime();
            TextView timeTextView = cell.findViewById(R.id.posted_time_textview);
            timeTextView.setText(TimeAgo.timeAgo(messageTimeStamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TextView titleTextView = cell.findViewById(R.id.title_textview);
        titleTextView.setText(question.getTitle());

        CardView cardView = cell.findViewById(R.id.thread_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, ViewThread.class);
                intent.putExtra("tid", question.getTid());
                intent.putExtra("forumId", question.getId());
                startActivity(intent);
            }
        });
    }
}
