/*
 * Posts a new forum question or edits an existing one. onCreate switches to update mode when the
 * intent has an "isUpdate" extra. In that mode the title and button are relabelled and the fields
 * are filled from the cached Question in AppDelegate's forum data. The subject field suggests
 * "code title" entries, and only the first word is sent as the subject code. onClick validates
 * input, shows a ProgressDialog and calls createThread or updateThread. Each callback posts to the
 * main looper to dismiss the progress dialog and show a result dialog; on success that dialog
 * closes the activity. A successful update also edits the cached Question in place with the new
 * title, content and category.
 */
package com.ralvetro.kecportal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.Subject;
import com.ralvetro.kecportal.model.Question;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * subjectCode is written by the autocomplete click, by loadThreadForEdit and by onClick. onClick
 * always recomputes it from the field text before sending, so the text as finally typed wins.
 */
public class NewThread extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only one progress dialog is kept; one still showing from an earlier click is dismissed
     * before a new one is created.
     */
    private ProgressDialog progressDialog;
    private String subjectCode = "";

    /**
     * Set once in onCreate, before setupViews reads it.
     */
    private boolean isUpdate = false;
    /**
     * Filled from extras only in update mode; the createThread path never reads them.
     */
    private String threadId = "", forumId = "";

    @Override
    public void onClick(View view) {
        // The animation and views are looked up again on every click.
        Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);

        final EditText question = findViewById(R.id.question);
        final AutoCompleteTextView subjectCodeEditText = findViewById(R.id.subject_code);
        final EditText detailIfAny = findViewById(R.id.detail_if_any);

        int id = view.getId();
        if (id == R.id.new_thread_back_btn) {
            finish();
        }
        else if (id == R.id.post_question) {
            // A question made only of spaces counts as empty. The detail field is optional and is
            // not checked.
            if (question.getText().toString().replaceAll(" ", "").isEmpty()) {
                question.setError(getString(R.string.ques_cannot_be_empty));
                question.requestFocus();
                question.startAnimation(shakeAnim);
            }
            else if (subjectCodeEditText.getText().toString().replaceAll(" ", "").isEmpty()) {
                subjectCodeEditText.setError("Subject Code cannot be empty.");
                subjectCodeEditText.requestFocus();
                subjectCodeEditText.startAnimation(shakeAnim);
            }
            else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait..");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                final AppDelegate appDelegate = (AppDelegate) getApplication();
                // The code is the first word of the field, whether picked from the list or typed
                subjectCode = subjectCodeEditText.getText().toString().trim().split(" ")[0];
                // Without the "isUpdate" extra, a new thread is created from the question, detail
                // and parsed subject code.
                if (!isUpdate) {
                    appDelegate.createThread(question.getText().toString(), detailIfAny.getText().toString(), subjectCode, new BoolCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            // The progress dialog is dismissed and the result dialog shown on the
                            // main thread, whichever thread delivers the callback.
                            new Handler(getMainLooper()).post(() -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                try {
                                    if (isSuccess) {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(NewThread.this);
                                        // The success dialog cannot be cancelled by back or by an
                                        // outside touch. Both its Ok button and its dismiss
                                        // listener finish the activity.
                                        builder.cancelable(false)
                                                .canceledOnTouchOutside(false)
                                                .content("Question posted successfully")
                                                .positiveText("Ok")
                                                .onPositive((dialog, action) -> finish())
                                                .dismissListener(dialog -> finish())
                                                .show();
                                    }
                                    else {
                                        // On failure the activity stays open with the fields
                                        // intact, so the user can try again.
                                        new MaterialDialog.Builder(NewThread.this)
                                                .content("Unable to post the question please try again.")
                                                .show();
                                    }
                                }
                                catch (Exception e) {
                                    // ignore
                                }
                            });
                        }
                    });
                }
                else {
                    appDelegate.updateThread(threadId, question.getText().toString(), detailIfAny.getText().toString(), subjectCode, new BoolCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    if (isSuccess) {
                                        // The cached Question is looked up by the key forumId; if
                                        // it is absent, the cache is left as it is. The content is
                                        // stored Uri-encoded, the form that loadThreadForEdit
                                        // URL-decodes.
                                        final LinkedHashMap<String, Object> forumData = ((AppDelegate) getApplication()).getForumData();
                                        if (forumData.containsKey(forumId)) {
                                            Question thread = (Question) forumData.get(forumId);
                                            thread.setContent(android.net.Uri.encode(detailIfAny.getText().toString()));
                                            thread.setTitle(question.getText().toString());
                                            thread.setCategory(subjectCode);
                                        }

                                        try {
                                            MaterialDialog.Builder builder = new MaterialDialog.Builder(NewThread.this);
                                            builder
                                                    .content("Thread updated successfully.")
                                                    .positiveText("Ok")
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                                            finish();
                                                        }
                                                    })
                                                    .dismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                        catch (Exception e) {
                                            // ignore
                                        }
                                    }
                                    else {
                                        try {
                                            // A failed update keeps the screen open and reports
                                            // the problem; errors while showing the dialog are
                                            // ignored.
                                            new MaterialDialog.Builder(NewThread.this)
                                                    .content("Unable to update thread please try again.")
                                                    .show();
                                        }
                                        catch (Exception e) {
                                            // ignore
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_thread);

        // Only the presence of the key matters; its value is never read.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("isUpdate")) {
            isUpdate = true;
        }

        setupViews();
        setupSubjectAutoComplete();
    }

    void setupViews() {
        findViewById(R.id.new_thread_back_btn).setOnClickListener(this);
        findViewById(R.id.post_question).setOnClickListener(this);
        // Update mode relabels the screen title, heading and button, then fills the fields from
        // the cache.
        if (isUpdate) {
            TextView newThreadTitle = findViewById(R.id.new_thread_title);
            newThreadTitle.setText("Update Thread");

            TextView headingTextView = findViewById(R.id.heading_textview);
            headingTextView.setText("Update Thread");

            Button postQuestion = findViewById(R.id.post_question);
            postQuestion.setText("Update Thread");

            loadThreadForEdit();
        }
    }

    void loadThreadForEdit() {
        // getExtras() is non-null here, because isUpdate is only set when the extras exist.
        threadId = getIntent().getExtras().getString("threadId");
        forumId = getIntent().getExtras().getString("forumId");
        final AppDelegate appDelegate = (AppDelegate) getApplication();
        LinkedHashMap<String, Object> threadData = appDelegate.getForumData();

        // Scans the forum data and stops at the first Question whose id equals forumId. If nothing
        // matches, the fields stay empty and threadId is still sent on update.
        for (Map.Entry<String, Object> entry : threadData.entrySet()) {
            // "page" and "seeMoreHide" hold paging state, not threads
            if (!entry.getKey().equals("page") && !entry.getKey().equals("seeMoreHide")) {
                // Every entry other than the two paging keys is cast to Question.
                final Question question = ((Question) entry.getValue());
                if (question.getId().equals(forumId)) {
                    final EditText questionEditText = findViewById(R.id.question);
                    final AutoCompleteTextView subjectCodeEditText = findViewById(R.id.subject_code);
                    final EditText detailIfAny = findViewById(R.id.detail_if_any);

                    questionEditText.setText(question.getTitle());
                    subjectCodeEditText.setText(question.getCategory());
                    // Seeds subjectCode from the stored category, although onClick parses the
                    // field again before sending.
                    subjectCode = question.getCategory();

                    String content = "";
                    try {
                        // The content is URL-decoded before display. If decoding throws, the
                        // detail field stays empty.
                        content = URLDecoder.decode(question.getContent(), "UTF-8");
                        detailIfAny.setText(content);
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    void setupSubjectAutoComplete() {
        final AutoCompleteTextView subjectCodeEditText = findViewById(R.id.subject_code);
        final AppDelegate appDelegate = (AppDelegate) getApplication();

        List<String> subjects = new ArrayList<>();
        // Each suggestion joins code and title with a space. For example, code "CS101" and title
        // "Data Structures" give "CS101 Data Structures". The entries follow the iteration order
        // of getSubjects.
        for (Map.Entry<String, Subject> element : appDelegate.getSubjects().entrySet()) {
            subjects.add(element.getValue().getSubjectCode() + " " + element.getValue().getSubjectTitle());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.auto_complete_cell, android.R.id.text1, subjects);
        // Suggestions appear from the first typed character.
        subjectCodeEditText.setThreshold(1);
        subjectCodeEditText.setAdapter(adapter);
        subjectCodeEditText.setTextColor(Color.RED);
        subjectCodeEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The subject code is the first word of the selected entry
                try {
                    String selected = (String) parent.getItemAtPosition(position); // returns single string
                    // "CS101 Data Structures" yields "CS101". Any failure, such as a null item, is
                    // ignored and the previous subjectCode is kept.
                    subjectCode = selected.split(" ")[0];
                }
                catch (Exception e) {
                    // ignore
                }
            }
        });
    }

}
