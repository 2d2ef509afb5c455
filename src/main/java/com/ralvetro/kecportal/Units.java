/*
 * Shows a five-cell grid of units for one subject together with per-category question counts
 * fetched from the server. The subject arrives as the "unit" intent extra and supplies both the
 * title and the code sent in the request. loadUnitCounts runs on create and again on every resume,
 * so a first launch makes two requests, with the second replacing the first one's dialog. Its
 * background work posts the parsed response to the main thread, where showUnitCounts builds the
 * grid and closes the dialog.
 */
package com.ralvetro.kecportal;

import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.adapter.UnitsAdapter;
import com.ralvetro.kecportal.model.Label;
import com.ralvetro.kecportal.model.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Units extends AppCompatActivity implements View.OnClickListener {

    ProgressDialog progressDialog;
    /**
     * Holds the subject whose units are shown; it is read by the title, the request body and every
     * grid label.
     */
    Subject unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units);

        if(getIntent().getExtras() != null) {

            if(getIntent().getExtras().containsKey("unit")) {

                // Stays null when the extra is missing, in which case the title is left unset.
                unit = (Subject) getIntent().getExtras().get("unit");
            }
        }

        if(unit != null) {

            // Set the Title
            TextView textView = findViewById(R.id.units_title_text_view);
            textView.setText(unit.getSubjectCode()+" "+unit.getSubjectTitle());
        }

        loadUnitCounts();
        setupBackButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also follows onCreate, so counts are reloaded when the screen is first shown
        // and whenever the user returns to it.
        loadUnitCounts();
    }

    void loadUnitCounts() {

        // Show the progressDialog
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The previous dialog is dismissed first so the onCreate and onResume calls do not leave
        // two dialogs open.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        BackgroundTask task = new BackgroundTask(new TaskCallback() {

            @Override
            public void onWork() {

                AppDelegate appDelegate = (AppDelegate)getApplication();
                JsonHttpClient jsonHttpClient = new JsonHttpClient("http://www.college-portal.example:8200/controllers/UnitWiseCount", appDelegate.getUser().getUsername(), appDelegate.getUser().getToken());
                JSONObject data = new JSONObject();
                try {
                    // A failure to build the body is only logged; the request is still sent with
                    // whatever fields were added.
                    data.put("SubjectCode", unit.getSubjectCode());
                    data.put("username", appDelegate.getUser().getUsername());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The whole result, even null, is handed to the main thread, which decides
                    // what to show.
                    JSONObject je = jsonHttpClient.sendJson(data);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            try {
                                // Only a "success" status is shown; any other status or a null
                                // response leaves the dialog open for onFinished to report.
                                if(je != null && je.has("status") && je.getString("status").equals("success")) {

                                    System.out.println("Unit Wise Response : " +je.toString());
                                    try {
                                        // All eight arrays must be present; if any key is missing
                                        // a JSONException skips showUnitCounts and the dialog
                                        // stays open.
                                        JSONArray shortArray = je.getJSONArray("short");
                                        JSONArray longArray = je.getJSONArray("long");
                                        JSONArray caseStudyArray = je.getJSONArray("case");
                                        JSONArray summaryArray = je.getJSONArray("summary");
                                        JSONArray shortCompletedArray = je.getJSONArray("shortcompleted");
                                        JSONArray longCompletedArray = je.getJSONArray("longcompleted");
                                        JSONArray caseStudyCompletedArray = je.getJSONArray("casecompleted");
                                        JSONArray summaryCompletedArray = je.getJSONArray("summarycompleted");

                                        showUnitCounts(shortArray, longArray, caseStudyArray, summaryArray, shortCompletedArray, longCompletedArray, caseStudyCompletedArray, summaryCompletedArray);
                                        if(progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFinished() {
                // Shown counts dismiss the dialog; still showing, they could not be loaded
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(Units.this);
                        builder.content("Unable to load the units. Please check your network connection.");
                        builder.show();
                    } catch (Exception ignore) {
                    }
                }
            }
        });

        task.execute();
    }
    void setupBackButton() {
        findViewById(R.id.units_back_btn).setOnClickListener(this);
    }

    void showUnitCounts(JSONArray shortArray, JSONArray longArray, JSONArray caseStudyArray, JSONArray summaryArray, JSONArray shortCompletedArray, JSONArray longCompletedArray, JSONArray caseStudyCompletedArray, JSONArray summaryCompletedArray) {

        RecyclerView recyclerView = findViewById(R.id.units_recycler_view);

        Point screenSize = new Point();
        AppUtils.getScreenSize(this, screenSize);

        int width = screenSize.x;
        int preferedItemWidth = AppUtils.dpToPx(this, 125);
        int availableWidth = width - (2 * AppUtils.dpToPx(this, 8));
        // Same integer-division rule as elsewhere but with a 125 dp item: at density 3 and 1080 px
        // width, 1032 / 375 gives 2 columns.
        int numberOfColumns = availableWidth / preferedItemWidth;
        GridLayoutManager layoutManager = new GridLayoutManager(this, numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);

        List<Label> units = new ArrayList<>();
        // Always exactly five entries, each labelled with the subject code; the adapter receives
        // the eight count arrays alongside them.
        for (int i = 0; i < 5; i++) {
            Label unit = new Label();
            unit.setText(this.unit.getSubjectCode());
            units.add(unit);
        }

        recyclerView.setAdapter(new UnitsAdapter(this, units, shortArray, longArray, caseStudyArray, summaryArray, shortCompletedArray, longCompletedArray, caseStudyCompletedArray, summaryCompletedArray));
    }

    @Override
    public void onClick(View v) {
        // The activity is its own click listener, so the view id picks the action; only the back
        // button is handled.
        if(v.getId() == R.id.units_back_btn) {

            finish();
        }
    }
}
