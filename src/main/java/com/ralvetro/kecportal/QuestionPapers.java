/*
 * Lets the user pick one of the application's subjects and an exam session, fetches that subject's
 * question papers from the server and shows them as a grid, then opens a chosen paper in PdfViewer
 * or downloads it first. setupSpinners seeds selectedSubjectLabel and wires two popup menus; every
 * choice stores the new value and calls loadSelectedPapers. That method maps the label back to a
 * Subject and calls fetchPapers, whose background work hands the returned array to showPapers. The
 * month field is shared by the request, the local file name and the download path, so it must be
 * set before a paper is fetched or tapped.
 */
package com.ralvetro.kecportal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.flyco.roundview.RoundTextView;
import com.ralvetro.kecportal.adapter.QuestionPaperAdapter;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.FileDownloadTask;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.PermissionHelper;
import com.ralvetro.kecportal.helper.Subject;
import com.ralvetro.kecportal.helper.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPapers extends AppCompatActivity {

    /**
     * Shared by fetchPapers and the paper tap handler, which dismiss any showing instance before
     * moving on.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds "code title" exactly as the subject menu builds it; loadSelectedPapers matches
     * subjects by comparing against this string.
     */
    private String selectedSubjectLabel = "";
    /**
     * Starts equal to the text onCreate writes into the session dropdown, so the first request and
     * the label agree.
     */
    private String month = "APR-MAY";
    /**
     * Kept in a field so the download listener's callbacks can update and dismiss the same dialog
     * that downloadPaper opened.
     */
    private MaterialDialog downloadDialog;
    private void setupBackButton() {
        findViewById(R.id.question_paper_back_btn).setOnClickListener(view -> finish());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_papers);
        setupBackButton();
        // Must run before loadSelectedPapers because it sets selectedSubjectLabel to the first
        // subject; with the label still empty no subject matches and nothing is fetched.
        setupSpinners();
        RoundTextView roundTextView = findViewById(R.id.question_paper_year);
        roundTextView.setText("APR-MAY");
        loadSelectedPapers();
    }

    void loadSelectedPapers() {

        // Walks the subjects and stops at the first whose "code title" string equals the stored
        // label; if none match, subject stays null and no request is made.
        Iterator<Map.Entry<String,Subject>> iterator = ((AppDelegate)getApplication()).getSubjects().entrySet().iterator();
        Subject subject = null;
        while (iterator.hasNext()) {
            Map.Entry<String,Subject> entry = iterator.next();
            if(selectedSubjectLabel.equals(entry.getValue().getSubjectCode()+" "+entry.getValue().getSubjectTitle())) {
                subject = entry.getValue();
                break;
            }
        }
        if(subject != null) {
            fetchPapers(subject);
        }
    }
    void setupSpinners() {

        AppDelegate appDelegate = (AppDelegate)getApplication();
        RoundTextView subjectDropDown = findViewById(R.id.question_paper_subject_code);
        // The popup is rebuilt on every tap, so it always lists the subjects currently held by
        // AppDelegate.
        subjectDropDown.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(this, view);

            Iterator<Map.Entry<String,Subject>> iterator = appDelegate.getSubjects().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,Subject> entry = iterator.next();
                popup.getMenu().add(entry.getValue().getSubjectCode()+" "+entry.getValue().getSubjectTitle());
            }

            popup.setOnMenuItemClickListener(menuItem -> {
                // The menu title is the same "code title" string loadSelectedPapers compares
                // against, so storing it here lets the lookup find the subject again.
                selectedSubjectLabel = menuItem.getTitle().toString();
                RoundTextView roundTextView = findViewById(R.id.question_paper_subject_code);
                roundTextView.setText(menuItem.getTitle());
                loadSelectedPapers();
                return true;
            });

            popup.show();
        });

        if(appDelegate.getSubjects().entrySet().size() > 0) {

            // Uses the first entry of the subjects map for both the label and the dropdown text;
            // the dropdown shows only the title while the label keeps "code title" for matching.
            selectedSubjectLabel = appDelegate.getSubjects().entrySet().iterator().next().getValue().getSubjectCode()+" "+appDelegate.getSubjects().entrySet().iterator().next().getValue().getSubjectTitle();
            subjectDropDown.setText(appDelegate.getSubjects().entrySet().iterator().next().getValue().getSubjectTitle());
        }

        RoundTextView yearDropDown = findViewById(R.id.question_paper_year);
        yearDropDown.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(this, view);


            popup.getMenu().add("APR-MAY");
            popup.getMenu().add("NOV-DEC");

            popup.setOnMenuItemClickListener(menuItem -> {
                // Changing the session refetches for the current subject, and later file names use
                // this new value.
                month = menuItem.getTitle().toString();
                RoundTextView roundTextView = findViewById(R.id.question_paper_year);
                roundTextView.setText(menuItem.getTitle());
                loadSelectedPapers();
                return true;
            });

            popup.show();
        });
    }

    /**
     * Called from the fetch task's background work, so all view changes are wrapped in
     * runOnUiThread.
     */
    void showPapers(JSONArray data, Subject subject) {
        runOnUiThread(() -> {
            // An empty array hides the grid and shows the empty message instead.
            if(data.length() > 0) {
                findViewById(R.id.question_paper_recycler_view).setVisibility(View.VISIBLE);
                findViewById(R.id.emptyMsg).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.question_paper_recycler_view).setVisibility(View.INVISIBLE);
                findViewById(R.id.emptyMsg).setVisibility(View.VISIBLE);
            }

            Point screenSize = new Point();
            AppUtils.getScreenSize(this, screenSize);

            int width = screenSize.x;
            int preferedItemWidth = AppUtils.dpToPx(this, 150);
            int availableWidth = width - (2 * AppUtils.dpToPx(this, 8));
            // Integer division gives the column count; for example a 1080 px wide screen at
            // density 3 has 1080 - 48 = 1032 px available and a 450 px preferred item, giving 2
            // columns.
            int numberOfColumns = availableWidth / preferedItemWidth;
            GridLayoutManager layoutManager = new GridLayoutManager(this, numberOfColumns);
            RecyclerView recyclerView = findViewById(R.id.question_paper_recycler_view);

            // The layout manager is only installed on the first call, so later calls keep the
            // first column count and only replace the adapter.
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(layoutManager);
            }

            recyclerView.setAdapter(new QuestionPaperAdapter(this, subject.getSubjectTitle(),  data, "2020", paper -> {

                // The fetch dialog can still be up when a paper is tapped, so it is closed before
                // opening or downloading.
                if(progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }

                JSONObject jsonObject = (JSONObject)paper;
                try {
                    // The local file name joins subject code, session and year, e.g. "CS101" +
                    // "APR-MAY" + "2019" + ".pdf"; if that file exists it is opened directly
                    // without a download.
                    if(new File(Environment.getExternalStorageDirectory()+"/CollegePortal/" + jsonObject.getString("SubjectCode")+month+jsonObject.getString("year")+".pdf").exists()) {

                        Intent intent = new Intent(QuestionPapers.this, PdfViewer.class);
                        intent.putExtra("pdfPath", Environment.getExternalStorageDirectory()+"/CollegePortal/"+jsonObject.getString("SubjectCode")+month+jsonObject.getString("year")+".pdf");
                        startActivity(intent);
                    } else {
                        PermissionHelper permissionHelper = new PermissionHelper();
                        if(permissionHelper.checkPermission(100, this)) {
                            // The server URL is the base address plus the paper's "location"
                            // value, and the destination is built from the selected subject's code
                            // rather than the paper's own "SubjectCode".
                            downloadPaper("http://www.college-portal.example:8200/"+jsonObject.getString("location"), Environment.getExternalStorageDirectory()+"/CollegePortal/"+subject.getSubjectCode()+month+jsonObject.getString("year")+".pdf");
                        } else {
                            // This branch only asks for the permission; the download starts on a
                            // later tap once checkPermission passes.
                            permissionHelper.requestPermissions(this);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }));
        });
    }

    /**
     * Each call replaces the progress dialog, dismissing any previous one so repeated menu choices
     * do not stack dialogs.
     */
    void fetchPapers(Subject subject) {

        // Show the progressDialog
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        BackgroundTask task = new BackgroundTask(new TaskCallback() {

            @Override
            public void onWork() {

                AppDelegate appDelegate = (AppDelegate) getApplication();
                // The request is authenticated with the logged-in user's username and token from
                // AppDelegate, and carries the subject code and the current month.
                JsonHttpClient jsonHttpClient = new JsonHttpClient("http://www.college-portal.example:8200/controllers/getQuestionPaper", appDelegate.getUser().getUsername(), appDelegate.getUser().getToken());
                JSONObject data = new JSONObject();
                String code = subject.getSubjectCode();
                try {
                    data.put("SubjectCode", code);
                    data.put("month", month);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler(getMainLooper()).post(() -> {
                        if(progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }

                        try {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(QuestionPapers.this);
                            builder.content("Please check you network connection.");
                            builder.show();
                        } catch (Exception err) {}
                    });
                    return;
                }
                try {
                    JSONObject response = jsonHttpClient.sendJson(data);
                    // A non-null response always closes the progress dialog, whatever its status
                    // turns out to be.
                    if(response != null) {
                        new Handler(getMainLooper()).post(() -> {

                            if(progressDialog != null && progressDialog.isShowing()) {

                                progressDialog.dismiss();
                            }

                        });
                    }
                    // Only a "success" status with a "data" array reaches showPapers; a success
                    // without "data" leaves the grid as it was.
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {

                        if(response.has("data")) {

                            showPapers(response.getJSONArray("data"), subject);
                        }
                    } else if(response != null) {
                        // Any other status from a reachable server is treated as no papers: the
                        // grid is hidden and the empty message shown.
                        new Handler(getMainLooper()).post(() -> {
                            findViewById(R.id.question_paper_recycler_view).setVisibility(View.INVISIBLE);
                            findViewById(R.id.emptyMsg).setVisibility(View.VISIBLE);
                        });
                    } else {
                        // A null response is reported as a network problem; exceptions from
                        // building or showing the dialog are swallowed.
                        new Handler(getMainLooper()).post(() -> {
                            if(progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            try {
                                MaterialDialog.Builder builder = new MaterialDialog.Builder(QuestionPapers.this);
                                builder.content("Please check you network connection.");

                                builder.show();
                            } catch (Exception err) {}
                        });
                    }
                } catch (IOException | JSONException e ) {
                    e.printStackTrace();
                    // I/O or parse failures hide the grid as well as showing the network message,
                    // so stale papers from an earlier subject are not left on screen.
                    new Handler(getMainLooper()).post(() -> {
                        if(progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }
                        findViewById(R.id.question_paper_recycler_view).setVisibility(View.INVISIBLE);
                        try {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(QuestionPapers.this);
                            builder.content("Please check you network connection.");
                            builder.show();
                        } catch (Exception err) {}
                    });
                }
            }

            @Override
            public void onFinished() {

            }
        });

        task.execute();
    }

    /**
     * Shows a non-cancelable progress dialog and starts a FileDownloadTask from url to dest; the
     * listener's callbacks drive the dialog from the UI thread.
     */
    void downloadPaper(String url, String dest) {

        // Create the download dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("Downloading");
        builder.content("Please wait.");
        // A determinate bar with a maximum of 100, matching the percentage values handed to
        // onProgress.
        builder.progress(false, 100, true);
        builder.canceledOnTouchOutside(false);
        builder.cancelable(false);
        this.downloadDialog = builder.show();

        FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadListener() {

            @Override
            public void start() {

            }

            @Override
            public void onProgress(int progress) {

                QuestionPapers.this.runOnUiThread(() -> {
                    downloadDialog.setProgress(progress);
                    // Completion is detected here, when progress reaches 100, rather than in
                    // onComplete, which does nothing; the dialog is then replaced by an offer to
                    // open the file.
                    if (progress >= 100) {

                        if(downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }

                        try {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(QuestionPapers.this);
                            builder.content("Download complete. Do you want open download file.");
                            builder.positiveText("Open");
                            builder.onPositive((dialog, which) -> {
                                Intent pdfIntent = new Intent(QuestionPapers.this, PdfViewer.class);
                                // Opens the path the file was written to, which can differ from
                                // the path the tap handler checks for an existing copy.
                                pdfIntent.putExtra("pdfPath", dest);
                                startActivity(pdfIntent);
                            });
                            builder.negativeText("Later");
                            builder.onNegative((dialog, which) -> {

                            });

                            builder.show();
                        } catch (Exception err) {}
                    }
                });
            }

            @Override
            public void onComplete(String file) {

            }

            @Override
            public void onError() {

                // Closes the progress dialog and reports the failure; the user can tap the paper
                // again to retry.
                QuestionPapers.this.runOnUiThread(() -> {
                    if(downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(QuestionPapers.this);
                        builder.content("Download failed. Please check your network connection.");
                        builder.show();
                    } catch (Exception err) {}


                });
            }
        }, url, dest);

        task.execute();
    }
}
