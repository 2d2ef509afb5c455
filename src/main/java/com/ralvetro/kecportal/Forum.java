/*
 * Shows the forum thread list in a RecyclerView, switching between the application-wide forum data
 * from AppDelegate and the threads fetched for the current username, which are kept in the local
 * threadCache. onCreate draws whatever is already cached, then requests page 1 with 4 items per
 * page. The segmented filter sets showMyThreads and rebuilds the adapter. loadThreads fetches a
 * page from the matching source, then refills the existing ThreadsAdapter on the main thread and
 * pushes the "page" and "seeMoreHide" values into it. Both maps mix Question values with those two
 * control keys, so every reader skips them by name.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralvetro.kecportal.adapter.ThreadsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.model.Question;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum extends AppCompatActivity {

    /**
     * Chooses the source loadThreads reads from. setupFilter must set it before calling
     * populateList, because populateList may itself call loadThreads.
     */
    private boolean showMyThreads = false;
    /**
     * Holds Questions keyed by question id, in first-fetched order, plus the "seeMoreHide" Boolean
     * and the "page" Integer from the latest response. It lives only as long as this activity
     * instance.
     */
    LinkedHashMap<String, Object> threadCache = new LinkedHashMap<>();

    /**
     * Slides the button down until its top reaches the bottom edge of the display. fab.getY()
     * already includes the current translation, so the shift shrinks on repeated calls: with the
     * top at 1700 on a 1920-pixel display it moves by 220, and a second call moves by 0.
     */
    private void hideNewThreadButton() {
        FloatingActionButton fab = findViewById(R.id.forum_new_thread_btn);

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float translationY = fab.getY() - size.y;
        fab.animate().translationYBy(-translationY).start();
    }

    private void showNewThreadButton() {
        FloatingActionButton fab = findViewById(R.id.forum_new_thread_btn);
        // An absolute translation of 0 undoes any downward shift that hideNewThreadButton has
        // built up.
        fab.animate().translationY(0).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        // Draws cached data at once, so the list is not blank while the first network page loads.
        populateList(false);
        loadThreads(1, 4, null);

        setupFilter();
        setupListeners();
    }

    void setupListeners() {
        findViewById(R.id.forum_back_btn).setOnClickListener(view -> finish());
        findViewById(R.id.forum_new_thread_btn).setOnClickListener(view -> {
            startActivity(new Intent(Forum.this, NewThread.class));
        });

        final FloatingActionButton fab = findViewById(R.id.forum_new_thread_btn);
        final RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the content moved toward later items. A dy of zero leaves
                // the button where it is.
                if (dy > 0) {
                    hideNewThreadButton();
                } else if (dy < 0) {
                    showNewThreadButton();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the FAB's own show animation runs, separately from the
                    // translation set in onScrolled.
                    fab.show();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    void setupFilter() {
        SegmentedGroup group = findViewById(R.id.forum_filter_radio_group);
        group.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.forum_all_thread_radio_btn) {
                showMyThreads = false;

                populateList(false);
            } else if (i == R.id.forum_my_thread_radio_btn) {
                showMyThreads = true;

                populateList(true);
            }
        });
    }

    /**
     * Fetches page number page with per_page items from the source chosen by showMyThreads, and
     * reports success through callback, which may be null. UI updates are posted to the main
     * looper so they run on the UI thread, whichever thread reports completion.
     */
    public void loadThreads(int page, int per_page, final BoolCallback callback) {
        final AppDelegate appDelegate = (AppDelegate) getApplication();

        if (!showMyThreads) {
            // Threads are requested only once subjects exist. After a successful subject load the
            // method calls itself with the same arguments, and that call goes on to the thread
            // request below.
            if (appDelegate.getSubjects().isEmpty()) {
                appDelegate.loadSubjects(success -> {
                    if (success) {
                        loadThreads(page, per_page, callback);
                    } else if (callback != null){
                        callback.onResult(false);
                    }
                });
            } else {
                appDelegate.loadThreads(page, per_page, success -> {
                    if (success) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);
                            ThreadsAdapter adapter = (ThreadsAdapter) recyclerView.getAdapter();
                            int oldSize = adapter.getThreads().size();

                            // The map also holds the "page" and "seeMoreHide" entries.
                            if (appDelegate.getForumData().size() - 2 > oldSize) {

                                // The list is rebuilt only when the map holds more threads than
                                // the adapter shows. With 4 questions plus the two control keys
                                // the map size is 6, and 6 - 2 = 4: that refills an adapter
                                // showing 3 but leaves one already showing 4 alone. The whole list
                                // is rebuilt in map insertion order.
                                adapter.getThreads().clear();

                                for (Map.Entry<String, Object> obj : appDelegate.getForumData().entrySet()) {
                                    if (!obj.getKey().equals("page") && !obj.getKey().equals("seeMoreHide")) {
                                        Question threadObj = (Question) obj.getValue();

                                        // The flag is read when this runnable runs, so a filter
                                        // switch made while the request was in flight narrows the
                                        // list to threads whose author username matches the
                                        // user's.
                                        if (showMyThreads) {
                                            if (threadObj.getAuthor().getUsername().equals(appDelegate.getUser().getUsername())) {
                                                adapter.getThreads().add(threadObj);
                                            }
                                        } else {
                                            adapter.getThreads().add(threadObj);
                                        }
                                    }
                                }
                            }

                            if (callback != null) {
                                callback.onResult(true);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        });
                    }

                    // This is posted after the success or failure runnable, and the main looper
                    // runs posts in order, so the list is refilled before page and seeMoreHide are
                    // applied. It runs whatever the outcome, so loadingMore is always cleared.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);
                        ThreadsAdapter adapter = (ThreadsAdapter) recyclerView.getAdapter();

                        if (appDelegate.getForumData().containsKey("seeMoreHide")) {
                            adapter.setSeeMoreHide((boolean) appDelegate.getForumData().get("seeMoreHide"));
                        } else {
                            // Without a stored flag the see-more control stays hidden.
                            adapter.setSeeMoreHide(true);
                        }

                        if (appDelegate.getForumData().containsKey("page")) {
                            adapter.setPage((int) appDelegate.getForumData().get("page"));
                        }

                        adapter.setLoadingMore(false);
                        // Detaching and reattaching the same adapter makes the RecyclerView drop
                        // and rebind every view. The list then jumps to its last item.
                        recyclerView.setAdapter(null);
                        recyclerView.setAdapter(adapter);
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        adapter.notifyDataSetChanged();
                    });
                });
            }
        } else {
            // Threads for the user's own username are fetched here directly on a BackgroundTask
            // worker, not through AppDelegate, and merged into threadCache.
            new BackgroundTask(new TaskCallback() {
                @Override
                public void onWork() {
                    // Authenticates with the user's username and token, and sends page, per_page
                    // and username as a JSON body.
                    JsonHttpClient httpClient = new JsonHttpClient("http://portal.example:8200/controllers/getActivity",appDelegate.getUser().getUsername(), appDelegate.getUser().getToken());
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("page", page);
                        jsonObject.put("per_page", per_page);
                        jsonObject.put("username", appDelegate.getUser().getUsername());
                    } catch (JSONException e) {
                        // Each failure path reports false and returns before threadCache or the UI
                        // is touched.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        return;
                    }

                    System.out.print("Forum Data Request : " + jsonObject.toString());

                    JSONObject response = null;
                    try {
                        response = httpClient.sendJson(jsonObject);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        return;
                    }

                    if (response != null) {
                        try {
                            if (response.has("status") && response.getString("status").equals("success")) {
                                JSONArray dataArray = response.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject obj = dataArray.getJSONObject(i);
                                    Question question = new Question().fromJson(obj);
                                    if (question != null) {
                                        // An id that is already cached keeps its first Question
                                        // object, so refetching a page neither replaces entries
                                        // nor reorders them.
                                        if (!threadCache.containsKey(question.getId())) {
                                            threadCache.put(question.getId(), question);
                                        }
                                    }
                                }
                            }

                            // This is reached even when status is not success. A missing
                            // seeMoreHide key throws JSONException, which lands in the catch below
                            // and skips both UI posts.
                            threadCache.put("seeMoreHide", response.getBoolean("seeMoreHide"));
                            // Stored as an Integer and unboxed by the (int) cast when read back.
                            threadCache.put("page", page);

                            new Handler(Looper.getMainLooper()).post(() -> {
                                RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);
                                ThreadsAdapter adapter = (ThreadsAdapter) recyclerView.getAdapter();
                                int oldSize = adapter.getThreads().size();

                                // The map also holds the "page" and "seeMoreHide" entries.
                                if (threadCache.size() - 2 > oldSize) {

                                    // Same size test and full rebuild as the all-threads path,
                                    // here without an author check.
                                    adapter.getThreads().clear();

                                    for (Map.Entry<String, Object> obj : threadCache.entrySet()) {
                                        if (!obj.getKey().equals("page") && !obj.getKey().equals("seeMoreHide")) {
                                            Question threadObj = (Question) obj.getValue();
                                            adapter.getThreads().add(threadObj);
                                        }
                                    }
                                }

                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            });

                            // Queued after the list refill above, so the adapter state is applied
                            // to the rebuilt list.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);
                                ThreadsAdapter adapter = (ThreadsAdapter) recyclerView.getAdapter();

                                if (threadCache.containsKey("seeMoreHide")) {
                                    adapter.setSeeMoreHide((boolean) threadCache.get("seeMoreHide"));
                                } else {
                                    adapter.setSeeMoreHide(true);
                                }

                                if (threadCache.containsKey("page")) {
                                    adapter.setPage((int) threadCache.get("page"));
                                }

                                adapter.setLoadingMore(false);
                                recyclerView.setAdapter(null);
                                recyclerView.setAdapter(adapter);
                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                                adapter.notifyDataSetChanged();
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
                }

                @Override
                public void onFinished() {

                }
            }).execute();
        }
    }

    /**
     * Replaces the adapter with a new ThreadsAdapter built from either the AppDelegate map or
     * threadCache, selected by my, copying Questions in insertion order. A fresh vertical
     * LinearLayoutManager is set on each call.
     */
    public void populateList(boolean my) {
        RecyclerView recyclerView = findViewById(R.id.forum_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        List<Question> dataList = new ArrayList<>();
        LinkedHashMap<String, Object> forumData;
        if (!my) {
            AppDelegate delegate = (AppDelegate) getApplication();
            forumData = delegate.getForumData();
            for (Map.Entry<String, Object> entry : forumData.entrySet()) {
                if (!entry.getKey().equals("page") && !entry.getKey().equals("seeMoreHide")) {
                    Question obj = (Question) entry.getValue();
                    dataList.add(obj);
                }
            }
        } else {
            forumData = threadCache;
            for (Map.Entry<String, Object> entry : forumData.entrySet()) {
                if (!entry.getKey().equals("page") && !entry.getKey().equals("seeMoreHide")) {
                    Question obj = (Question) entry.getValue();
                    dataList.add(obj);
                }
            }
        }

        // Defaults to hidden. A missing seeMoreHide key means nothing has been fetched yet, so for
        // my the first fetch starts here. That fetch relies on showMyThreads already being true,
        // so that loadThreads takes the per-user branch.
        boolean seeMoreHide = true;
        if (forumData.containsKey("seeMoreHide")) {
            seeMoreHide = (boolean) forumData.get("seeMoreHide");
        } else {
            if (my) {
                loadThreads(1, 4, null);
            }
        }
        // Page 0 when nothing has been loaded yet.
        int page = 0;

        if (forumData.containsKey("page")) {
            page = (int) forumData.get("page");
        }

        recyclerView.setAdapter(null);
        recyclerView.setAdapter(new ThreadsAdapter(this, dataList, seeMoreHide, page, recyclerView, my));

    }
}
