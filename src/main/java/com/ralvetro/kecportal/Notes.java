/*
 * Shows either the notes for one tag or the academic questions for one subject unit, as four
 * swipeable lists (Part A, Part B, Part C, Summary) under a tab strip. onCreate reads the
 * "isNotes" extra to pick the mode and shows a loading dialog. It then calls fetchData, whose
 * background task fills one list field per section; onFinished moves to the main thread to build
 * the pages and dismiss the dialog. The filter popups change selectedFilter and call refreshPages,
 * which rebuilds every page's adapter from the filtered lists and re-attaches the pager without
 * changing the open tab.
 */
package com.ralvetro.kecportal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;

import com.flyco.roundview.RoundTextView;
import com.google.android.material.tabs.TabLayout;
import com.ralvetro.kecportal.adapter.NotesAdapter;
import com.ralvetro.kecportal.adapter.ViewListPagerAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.Subject;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.model.Note;
import com.ralvetro.kecportal.model.Tag;
import com.ralvetro.kecportal.ui.EmptyRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the back button can be handled in onClick.
 */
public class Notes extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate and dismissed in onFinished; it stays null if building the dialog
     * throws, which is why onFinished checks for null.
     */
    private MaterialDialog loadingDialog;

    /**
     * Rebuilt on each refresh in tab order A, B, C, Summary, so a list index is the same as a tab
     * position.
     */
    private List<View> pages;
    /**
     * Each page is inflated once, on first use in refreshPages, and kept; later refreshes only
     * rebind the page's RecyclerView with a new adapter.
     */
    private View shortPage, longPage, caseStudyPage, summaryPage;
    /**
     * Filled on the worker from the getShort, getLong, getCaseStudy and getSummary responses in
     * that order; this class never clears them.
     */
    private List<Note> partAItems = new ArrayList<>();
    private List<Note> partBItems = new ArrayList<>();
    private List<Note> partCItems = new ArrayList<>();
    private List<Note> summaryItems = new ArrayList<>();
    /**
     * A menu item id from R.menu.notes_filter; it starts as show_all so every note is listed until
     * the user picks another filter.
     */
    private int selectedFilter = R.id.show_all;

    /**
     * Either the sentinel "Show All Subjects" or a "code title" label; filteredPartA treats the
     * sentinel as no subject filter and otherwise matches notes by code prefix.
     */
    String subjectFilter = "Show All Subjects";

    /**
     * True means tag notes, keyed by the Serializable "data" extra; false means academics, keyed
     * by "SubjectCode" and "position". It stays true when "isNotes" is absent.
     */
    boolean notesMode = true;

    /**
     * The click is handled in onClick, which finishes the activity.
     */
    private void setupBackButton() {
        View view = findViewById(R.id.notes_back_btn);
        view.setOnClickListener(this);
    }

    /**
     * The status filter popup is always wired up; the subject filter label is wired up only in
     * academics mode and hidden in notes mode.
     */
    private void setupFilters() {

        LinearLayout filterOther = findViewById(R.id.filter_other_holder);
        RoundTextView roundTextView = findViewById(R.id.filter_other);
        // Starts as "Show All" to match the default show_all filter.
        roundTextView.setText("Show All");
        filterOther.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(Notes.this, v);
            popupMenu.getMenuInflater().inflate(R.menu.notes_filter, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                // Stores the chosen id and rebuilds every page before the label is updated to the
                // item's title.
                selectedFilter = item.getItemId();
                refreshPages();
                RoundTextView filterOtherLabel = findViewById(R.id.filter_other);
                filterOtherLabel.setText(item.getTitle());
                return true;
            });
            popupMenu.show();
        });

        if (!notesMode) {
            RoundTextView subjectFilterLabel = findViewById(R.id.filter_subject);
            Bundle extras = getIntent().getExtras();
            // When "SubjectCode" is missing, this returns early, so the subject label gets neither
            // text nor a click listener.
            String code = extras.getString("SubjectCode");
            if (code == null)
                return;

            // Uses the first academics entry whose code is a prefix of the passed code: a passed
            // "CS101A" matches subject "CS101" and sets the label to "CS101" plus its title.
            for (Map.Entry<String, com.ralvetro.kecportal.model.Subject> item : ((AppDelegate) getApplication()).getAcademics().entrySet()) {
                if (code.startsWith(item.getValue().getSubjectCode())) {
                    subjectFilterLabel.setText(item.getValue().getSubjectCode() + " " + item.getValue().getSubjectTitle());
                    break;
                }
            }

            subjectFilterLabel.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(Notes.this, v);
                // First option uses the exact sentinel text that filteredPartA reads as no subject
                // filter.
                popupMenu.getMenu().add("Show All Subjects");

                // Each option is labelled "code title", the same format as the label above, which
                // is what lets filteredPartA's startsWith test find the code at the start of the
                // label.
                for (Map.Entry<String, Subject> item : ((AppDelegate) getApplication()).getSubjects().entrySet()) {
                    popupMenu.getMenu().add(item.getValue().getSubjectCode() + " " + item.getValue().getSubjectTitle());
                }

                popupMenu.setOnMenuItemClickListener(new SubjectFilterMenuListener(Notes.this));
                popupMenu.show();
            });
        } else {
            // INVISIBLE hides the subject label but keeps its space in the layout.
            RoundTextView subjectFilterLabel = findViewById(R.id.filter_subject);
            subjectFilterLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the tabs to exist already, since getTabAt(i) returns the tab for page i. setupPager
     * calls it right after setupWithViewPager recreates the tabs, so the custom views are applied
     * again on every refresh.
     */
    private void setupTabs() {
        String[] items = {"Part A", "Part B", "Part C", "Summary"};

        TabLayout tabLayout = findViewById(R.id.notes_tab_layout);
        for (int i = 0; i < items.length; i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.tap_cell, null);
            TextView textView = v.findViewById(R.id.custom_text);
            textView.setText(items[i]);

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(v);
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    /**
     * Clears the title first so that any failure below, such as a missing or wrongly typed "data"
     * extra, is swallowed and leaves it blank rather than stale.
     */
    private void showTitle() {
        TextView title = findViewById(R.id.notes_title);
        title.setText("");
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                if (extras.containsKey("data") || !notesMode) {

                    if (notesMode) {
                        Tag tag = (Tag) extras.getSerializable("data");
                        title.setText(tag.getName());
                    } else {
                        int unit = extras.getInt("position");
                        String unitNumber = unit == 1 ? "I" : unit == 2 ? "II" : unit == 3 ? "III" : unit == 4 ? "IV" : "V";
                        title.setText("Unit " + unitNumber);
                    }

                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is routed here.
        switch (v.getId()) {
            case R.id.notes_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        // "isNotes" decides which request keys fetchData sends and which title showTitle shows.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isNotes")) {
            notesMode = getIntent().getExtras().getBoolean("isNotes");
        }

        // Exceptions while building the dialog are swallowed, so loadingDialog may stay null.
        try {
            if (notesMode) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                builder.progress(true, 0);
                builder.content("Please wait. Fetching tag data's...");
                loadingDialog = builder.show();
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                builder.progress(true, 0);
                builder.content("Please wait. Fetching academics question...");
                loadingDialog = builder.show();
            }
        } catch (Exception ignored) {
        }

        // fetchData only starts background work, so the pager normally stays empty until
        // onFinished calls refreshPages; showTitle and setupFilters read the same extras but don't
        // depend on the fetched data.
        showTitle();
        setupBackButton();
        fetchData();
        setupFilters();
    }

    // Loads the four note sections in the background, then rebuilds the pages
    void fetchData() {
        // With no extras, or in notes mode without "data", this returns before any task starts, so
        // onFinished never runs and the loading dialog is left showing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (!(extras.containsKey("data") || !notesMode))
                return;

            // onWork does the network calls and posts every dialog to the main looper, because UI
            // work from here has to go through the main thread.
            BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
                @Override
                public void onWork() {
                    AppDelegate delegate = (AppDelegate) getApplication();
                    // One client per section endpoint, each carrying the current user's username
                    // and token.
                    JsonHttpClient shortClient = new JsonHttpClient("http://portal.example:8200/controllers/getShort", delegate.getUser().getUsername(), delegate.getUser().getToken());
                    JsonHttpClient longClient = new JsonHttpClient("http://portal.example:8200/controllers/getLong", delegate.getUser().getUsername(), delegate.getUser().getToken());
                    JsonHttpClient caseStudyClient = new JsonHttpClient("http://portal.example:8200/controllers/getCaseStudy", delegate.getUser().getUsername(), delegate.getUser().getToken());
                    JsonHttpClient summaryClient = new JsonHttpClient("http://portal.example:8200/controllers/getSummary", delegate.getUser().getUsername(), delegate.getUser().getToken());
                    // Each section gets its own request body, filled below with the same keys for
                    // its mode.
                    JSONObject shortParams = new JSONObject();
                    JSONObject longParams = new JSONObject();
                    JSONObject caseStudyParams = new JSONObject();
                    JSONObject summaryParams = new JSONObject();

                    try {

                        // Notes mode asks for undeleted notes attached to the tag id; academics
                        // mode asks for undeleted items of one subject code and unit.
                        if (notesMode) {
                            Tag tag = (Tag) extras.getSerializable("data");

                            shortParams.put("del", false);
                            shortParams.put("notedTo", tag.getId());

                            longParams.put("del", false);
                            longParams.put("notedTo", tag.getId());

                            caseStudyParams.put("del", false);
                            caseStudyParams.put("notedTo", tag.getId());

                            summaryParams.put("del", false);
                            summaryParams.put("notedTo", tag.getId());
                        } else {
                            String code = extras.getString("SubjectCode");
                            int unit = extras.getInt("position");

                            shortParams.put("del", false);
                            shortParams.put("SubjectCode", code);
                            shortParams.put("Unit", unit);

                            longParams.put("del", false);
                            longParams.put("SubjectCode", code);
                            longParams.put("Unit", unit);

                            caseStudyParams.put("del", false);
                            caseStudyParams.put("SubjectCode", code);
                            caseStudyParams.put("Unit", unit);

                            summaryParams.put("del", false);
                            summaryParams.put("SubjectCode", code);
                            summaryParams.put("Unit", unit);
                        }
                        // Each section has its own try block, so a failed request shows an error
                        // and the next section is still fetched, while the failed list keeps
                        // whatever it held. A response counts only when it has status "success"
                        // and a "data" array; anything else is skipped without a message, and
                        // entries that fromJson returns as null are dropped.
                        JSONObject json = shortClient.sendJson(shortParams);
                        if (json != null) {
                            if (json.has("status") && json.getString("status").equals("success")) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject sub = jsonArray.getJSONObject(i);
                                        Note n = (new Note()).fromJson(sub);
                                        if (n != null)
                                            partAItems.add(n);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        // Showing the error dialog is itself wrapped in a try block, so failures
                        // such as a finishing activity are swallowed.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                                    builder.title("Error");
                                    builder.content("Something wrong to fetch PART A try again.");
                                    builder.show();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }

                    try {
                        // Same status check, data parsing and error handling as Part A, filling
                        // partBItems.
                        JSONObject json = longClient.sendJson(longParams);
                        if (json != null) {
                            if (json.has("status") && json.getString("status").equals("success")) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject sub = jsonArray.getJSONObject(i);
                                        Note n = (new Note()).fromJson(sub);
                                        if (n != null)
                                            partBItems.add(n);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                                    builder.title("Error");
                                    builder.content("Something wrong to fetch PART B try again.");
                                    builder.show();
                                } catch (Exception ignored) {
                                }

                            }
                        });
                    }

                    try {
                        JSONObject json = caseStudyClient.sendJson(longParams);
                        if (json != null) {
                            if (json.has("status") && json.getString("status").equals("success")) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject sub = jsonArray.getJSONObject(i);
                                        Note n = (new Note()).fromJson(sub);
                                        if (n != null)
                                            partCItems.add(n);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                                    builder.title("Error");
                                    builder.content("Something wrong to fetch PART C try again.");
                                    builder.show();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }

                    try {
                        // Same handling as the other sections; these items go to the Summary page
                        // unfiltered.
                        JSONObject json = summaryClient.sendJson(summaryParams);
                        if (json != null) {
                            if (json.has("status") && json.getString("status").equals("success")) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject sub = jsonArray.getJSONObject(i);
                                        Note n = (new Note()).fromJson(sub);
                                        if (n != null)
                                            summaryItems.add(n);
                                    }
                                }
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(Notes.this);
                                    builder.title("Error");
                                    builder.content("Something wrong to fetch Summary try again.");
                                    builder.show();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }

                }

                // Moves to the main thread, refreshes the pages from the filled lists and then
                // dismisses the loading dialog if it is showing.
                @Override
                public void onFinished() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            refreshPages();
                            if (loadingDialog != null) {
                                if (loadingDialog.isShowing())
                                    loadingDialog.dismiss();
                            }
                        }
                    });
                }
            });

            backgroundTask.execute();
        }
    }

    /**
     * Keeps the Part C notes that pass selectedFilter for the current username: completed means
     * the name is in markedBy, pending means it isn't, and starred and read later check starredBy
     * and readLaterBy. An id that matches no case gives an empty list.
     */
    public List<Note> filteredPartC() {
        List<Note> output = new ArrayList<>();
        AppDelegate delegate = ((AppDelegate) getApplication());
        for (Note n : partCItems) {
            switch (selectedFilter) {
                case R.id.show_all:
                    output.add(n);
                    break;
                case R.id.completed:
                    if (n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.pending:
                    if (!n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.starred:
                    if (n.getStarredBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.read_later:
                    if (n.getReadLaterBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
            }
        }
        return output;
    }

    /**
     * Same status filter as Part C, applied to the Part B notes; the subject filter is not used
     * here.
     */
    public List<Note> filteredPartB() {
        List<Note> output = new ArrayList<>();
        AppDelegate delegate = ((AppDelegate) getApplication());
        for (Note n : partBItems) {
            switch (selectedFilter) {
                case R.id.show_all:
                    output.add(n);
                    break;
                case R.id.completed:
                    if (n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.pending:
                    if (!n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.starred:
                    if (n.getStarredBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.read_later:
                    if (n.getReadLaterBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
            }
        }
        return output;
    }

    /**
     * Applies the subject filter before the same status filter used for the other parts.
     */
    public List<Note> filteredPartA() {
        List<Note> output = new ArrayList<>();
        AppDelegate delegate = ((AppDelegate) getApplication());
        boolean containOne = !subjectFilter.equals("Show All Subjects");
        for (Note n : partAItems) {
            // A note is kept when the chosen label starts with its code: label "CS101 Data
            // Structures" keeps a "CS101" note and skips a "CS102" note.
            if (containOne && !subjectFilter.startsWith(n.getSubjectCode()))
                continue;

            switch (selectedFilter) {
                case R.id.show_all:
                    output.add(n);
                    break;
                case R.id.completed:
                    if (n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.pending:
                    if (!n.getMarkedBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.starred:
                    if (n.getStarredBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
                case R.id.read_later:
                    if (n.getReadLaterBy().contains(delegate.getUser().getUsername())) {
                        output.add(n);
                    }
                    break;
            }
        }
        return output;
    }

    /**
     * Posts to the UI thread because it is called both from menu listeners and from onFinished's
     * handler.
     */
    void refreshPages() {

        runOnUiThread(() -> {
            pages = new ArrayList<>();

            // Inflated with no parent, so full-size ConstraintLayout params are set explicitly
            // before the page is handed to the pager.
            if (shortPage == null)
                shortPage = getLayoutInflater().inflate(R.layout.academics_recycler_view, null);
            shortPage.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            EmptyRecyclerView recyclerView = shortPage.findViewById(R.id.academics_recycler_view);
            // The "empty" view is shown by EmptyRecyclerView when the filtered list has no items.
            recyclerView.setEmptyView(shortPage.findViewById(R.id.empty));
            recyclerView.setLayoutManager(new LinearLayoutManager(Notes.this, LinearLayoutManager.VERTICAL, false));
            // The old adapter is detached before the new filtered one is attached.
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new NotesAdapter(Notes.this, filteredPartA(), AppUtils.ReadingFormat.SHORT));
            pages.add(shortPage);

            if (longPage == null)
                longPage = LayoutInflater.from(Notes.this).inflate(R.layout.academics_recycler_view, null);
            longPage.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            recyclerView = longPage.findViewById(R.id.academics_recycler_view);
            recyclerView.setEmptyView(longPage.findViewById(R.id.empty));
            recyclerView.setLayoutManager(new LinearLayoutManager(Notes.this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new NotesAdapter(Notes.this, filteredPartB(), AppUtils.ReadingFormat.LONG));
            pages.add(longPage);

            if (caseStudyPage == null)
                caseStudyPage = LayoutInflater.from(Notes.this).inflate(R.layout.academics_recycler_view, null);
            caseStudyPage.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            recyclerView = caseStudyPage.findViewById(R.id.academics_recycler_view);
            recyclerView.setEmptyView(caseStudyPage.findViewById(R.id.empty));
            recyclerView.setLayoutManager(new LinearLayoutManager(Notes.this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(new NotesAdapter(Notes.this, filteredPartC(), AppUtils.ReadingFormat.CASE_STUDY));
            pages.add(caseStudyPage);

            if (summaryPage == null)
                summaryPage = LayoutInflater.from(Notes.this).inflate(R.layout.academics_recycler_view, null);
            summaryPage.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            recyclerView = summaryPage.findViewById(R.id.academics_recycler_view);
            recyclerView.setEmptyView(summaryPage.findViewById(R.id.empty));
            recyclerView.setLayoutManager(new LinearLayoutManager(Notes.this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(null);
            // The Summary list is shown as fetched; neither the status filter nor the subject
            // filter applies to it.
            recyclerView.setAdapter(new NotesAdapter(Notes.this, summaryItems, AppUtils.ReadingFormat.SUMMARY));
            pages.add(summaryPage);

            ViewPager viewPager = findViewById(R.id.notes_view_pager);
            // Reads the open tab before the adapter is replaced, so a user on Part C (index 2) is
            // still on Part C after changing a filter.
            int current = viewPager.getCurrentItem();
            setupPager(pages, current);

        });
    }

    /**
     * Replaces the pager's adapter with one built from the given pages, rebinds the tabs and
     * reopens page index.
     */
    void setupPager(List<View> pages, int index) {
        ViewPager viewPager = findViewById(R.id.notes_view_pager);
        // A limit of 4 keeps every one of the four pages alive off-screen, so pages are not torn
        // down while swiping.
        viewPager.setOffscreenPageLimit(4);
        ViewListPagerAdapter adapter = new ViewListPagerAdapter(Notes.this, pages);
        viewPager.setAdapter(null);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.notes_tab_layout);
        // setupWithViewPager recreates the tabs from the adapter, which is why setupTabs must run
        // right after it to reapply the custom labels.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        // Keeps the tab indicator in step with swipes; each refresh adds a new listener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to the page at the same index.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Restores the page that was open before the rebuild.
        viewPager.setCurrentItem(index);
    }
}
