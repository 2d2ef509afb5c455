/*
 * Lists the signed-in profile's alerts, fetched from the portal server, and reports them as read
 * once shown. onCreate wires the buttons, loads the alerts once behind a progress dialog and
 * registers with the default EventBus; while registered, a posted NOTIFICATION event reloads the
 * list without a dialog. Each load runs in a BackgroundTask and posts a JSON body built from the
 * profile's role. It fills alertList from the response and hands it to displayAlerts on the UI
 * thread, which shows the count and list and then calls markAlertRead. The clear button starts
 * AlertsUpdater in the background and empties the shown list.
 */
package com.ralvetro.kecportal;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.adapter.AlertsAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.model.Notification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alerts extends AppCompatActivity {

    /**
     * Replaced on each successful load and passed to displayAlerts, which reverses it in place.
     */
    private List<Notification> alertList;

    public Alerts(){
        alertList = new ArrayList<>();
    }

    private void setupListeners() {
        ImageView  backButton = findViewById(R.id.menuBack);
        backButton.setOnClickListener(view -> {
            onBackPressed();
        });

        findViewById(R.id.clearBtn).setOnClickListener(view -> {
            // The shown list is emptied right away, without waiting for the task to finish.
            new BackgroundTask(new AlertsUpdater(this)).execute();
            displayAlerts(new ArrayList<>());
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        setupListeners();
        loadAlerts(true);
        // Registration is undone in onDestroy; without that the bus would keep holding and calling
        // a finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN mode delivers on the UI thread, so loadAlerts can be started directly from here; other
     * event types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppUtils.NotificationType msg) {
        if (msg == AppUtils.NotificationType.NOTIFICATION) {
            loadAlerts(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadAlerts(boolean showDialog) {

        MaterialDialog dialog = null;
        if (showDialog) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.progress(true, 100);
            builder.content("Please wait. Fetching data...");
            dialog = builder.show();
        }
        // The anonymous callback needs an effectively final copy. The dialog stays null when
        // showDialog is false, so onFinished checks for null.
        MaterialDialog finalDialog = dialog;
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                AppDelegate application = (AppDelegate) getApplication();
                JsonHttpClient client = new JsonHttpClient("http://portal.example:8200/controllers/getAlerts",
                        application.getUser().getUsername(), application.getUser().getToken());

                JSONObject body = new JSONObject();
                // Role "user" also sends a topic built from year of study and batch code, and
                // "batch" as the parsed age code plus 2000, so an age code of "5" sends 2005.
                // Staff, manager and admin send only the username. Any other role sends an empty
                // body.
                if (application.getUser().getRole().equals("user")) {
                    try {
                        body.put("username", application.getUser().getUsername());
                        body.put("topic", AppUtils.getCourseLabel(application.getUser().getYearOfStudy(), application.getUser().getBatchCode()));
                        body.put("batch", Integer.parseInt(application.getUser().getAgeCode()) + 2000);
                    } catch (JSONException e) {

                    }
                }
                else if (application.getUser().getRole().equals("staff") ||
                        application.getUser().getRole().equals("manager") ||
                        application.getUser().getRole().equals("admin")) {
                    try {
                        body.put("username", application.getUser().getUsername());
                    } catch (JSONException e) {

                    }
                }

                try {
                    JSONObject resp = client.sendJson(body);
                    // Only a status of "success", in any letter case, updates the list. Any other
                    // response, or an IO or JSON error, leaves the screen as it was. A missing
                    // data array counts as empty and shows "No Alerts".
                    if (resp.has("status") && resp.getString("status").equalsIgnoreCase("success")) {
                        JSONArray data = new JSONArray();
                        if (resp.has("data")) {
                            data = resp.getJSONArray("data");
                        }
                        alertList = new ArrayList<>();

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i);
                            Notification notif = new Notification(jsonObject);
                            alertList.add(notif);
                        }

                        runOnUiThread(()->{
                            displayAlerts(alertList);
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFinished() {
                runOnUiThread(() -> {
                    if (finalDialog != null && finalDialog.isShowing())
                        finalDialog.dismiss();
                });
            }
        }).execute();
    }

    /**
     * Builds the same role-based body as loadAlerts, posts it to the update endpoint on a
     * background task and only prints the response.
     */
    private void markAlertRead(String id) {
        AppDelegate application = (AppDelegate) getApplication();
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient("http://portal.example:8200/controllers/updateRead",
                        application.getUser().getUsername(), application.getUser().getToken());

                JSONObject body = new JSONObject();
                if (application.getUser().getRole().equals("user")) {
                    try {
                        body.put("username", application.getUser().getUsername());
                        body.put("topic", AppUtils.getCourseLabel(application.getUser().getYearOfStudy(), application.getUser().getBatchCode()));
                        body.put("batch", Integer.parseInt(application.getUser().getAgeCode()) + 2000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (application.getUser().getRole().equals("staff") ||
                        application.getUser().getRole().equals("manager") ||
                        application.getUser().getRole().equals("admin")) {
                    try {
                        body.put("username", application.getUser().getUsername());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    JSONObject resp = client.sendJson(body);
                    System.out.println(resp.toString());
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
     * The label reads "1 Alert" for one, "3 Alerts" for three and "No Alerts" for zero.
     */
    private void displayAlerts(List<Notification> alertList) {
        TextView alertCount = findViewById(R.id.alertCount);
        if (alertList.size() == 1) {
            alertCount.setText(alertList.size() + " Alert");
        } else if (alertList.size() > 1) {
            alertCount.setText(alertList.size() + " Alerts");
        } else {
            alertCount.setText("No Alerts");
        }
        // The reversal is in place, so the caller's list, the alertList field included, changes
        // order too. The last item received is shown first and is the one whose id goes to
        // markAlertRead.
        Collections.reverse(alertList);
        RecyclerView alertsList = findViewById(R.id.alert_list);
        alertsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        alertsList.setAdapter(new AlertsAdapter(this, alertList));
        // Nothing is marked when the list is empty, which covers the clear button's empty list.
        if (alertList.size() > 0) {
            markAlertRead(alertList.get(0).id);
        }
    }

}
