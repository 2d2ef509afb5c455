/*
 * Shows one forum question with its replies, and lets the user reply, mark the thread answered or
 * edit it. onCreate binds the buttons and draws the question from the application's cached forum
 * data. It then shows a progress dialog and runs loadThread, which fetches the thread in the
 * background, refreshes the cached Question and redraws it through bindThread on the main thread.
 * Thread and forum ids come from the launching intent; bindThread reads them into fields that
 * every request uses. One progress dialog field is shared by all flows, and a dialog still showing
 * when loading ends counts as a failure.
 */
package com.ralvetro.kecportal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.HtmlImageGetter;
import com.ralvetro.kecportal.helper.HtmlTextView;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;
import com.ralvetro.kecportal.helper.TimeAgo;
import com.ralvetro.kecportal.model.Comment;
import com.ralvetro.kecportal.model.Question;

import de.hdodenhof.circleimageview.CircleImageView;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewThread extends AppCompatActivity implements View.OnClickListener {

    /**
     * Empty until bindThread reads the "tid" extra; loadThread, replying and marking all send this
     * value, so bindThread must run before them.
     */
    private String threadId = "";
    /**
     * Key of the question in the application's forum data map, read from the "forumId" extra.
     */
    private String forumId = "";
    /**
     * Each flow dismisses any instance still showing before it stores a new one, so an older
     * dialog never stays on screen without a reference.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_thread_back_btn:
                this.finish();
                break;
            case R.id.thread_edit_btn:
                // Opens the editor in update mode for this thread and closes this screen, so going
                // back does not return to the old view.
                Intent intent = new Intent(this, NewThread.class);
                intent.putExtra("isUpdate", true);
                intent.putExtra("threadId", threadId);
                intent.putExtra("forumId", forumId);
                startActivity(intent);
                finish();
                break;
            case R.id.thank_btn:
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage("Please wait...");
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();

                final AppDelegate app = (AppDelegate) getApplication();

                // Sends "1" as the best-answer value for this thread with the current username;
                // the outcome arrives through the callback.
                app.markBestAnswer(this.threadId, app.getUser().getUsername(), "1", new BoolCallback() {
                    @Override
                    public void onResult(final boolean success) {

                        // The callback may run off the main thread, so the dialog and view work is
                        // posted to the main looper.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                if (!success) {

                                    try {
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(ViewThread.this);
                                        builder.content("Please check your network connection.");
                                        builder.show();
                                    } catch (Exception e) {

                                    }

                                } else {
                                    ((Question) app.getForumData().get(forumId)).setBestAnswer("1");
                                    // The cached question is set to "1" locally first, so the
                                    // redraw hides the edit and thank buttons, shows the status
                                    // text and empties the reply area without a new fetch.
                                    bindThread();
                                }

                            }
                        });
                    }
                });

                break;
            case R.id.reply_btn:
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                EditText editText = this.findViewById(R.id.detail_edittext);
                // Spaces are removed only for the emptiness check: "   " becomes "" and is
                // rejected with an error and a shake, while tabs or newlines are kept and pass.
                String comment = editText.getText().toString().replaceAll(" ", "");
                if (comment.isEmpty()) {
                    editText.setError("Reply cannot be empty.");
                    editText.requestFocus();
                    editText.startAnimation(shake);
                } else {
                    if (this.progressDialog != null && this.progressDialog.isShowing()) {
                        this.progressDialog.dismiss();
                    }
                    this.progressDialog = new ProgressDialog(this);
                    this.progressDialog.setMessage("Please wait..");
                    this.progressDialog.setCanceledOnTouchOutside(false);
                    // setCancelable is not called here, so unlike the other dialogs this one can
                    // be dismissed with the back key.
                    this.progressDialog.show();
                    AppDelegate appDelegate = (AppDelegate) getApplication();
                    // Posts the full original text, not the space-stripped copy used for the
                    // check.
                    appDelegate.postReply(editText.getText().toString(), this.threadId, new BoolCallback() {
                        @Override
                        public void onResult(final boolean value) {
                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (value) {
                                        // After a successful reply the same dialog is shown again
                                        // just after being dismissed, so it stays up while
                                        // loadThread refetches; the redraw or onFinished closes
                                        // it.
                                        if (progressDialog != null && !progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }
                                        loadThread();
                                    } else {
                                        // This already runs on the main thread; the extra post
                                        // only defers showing the message.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(ViewThread.this);
                                                    builder.content("Please check your network connection.");
                                                    builder.show();
                                                } catch (Exception e) {

                                                }
                                            }
                                        });

                                    }
                                }
                            });
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_view_thread);
        // Buttons are bound first, then bindThread draws the cached copy and reads the ids before
        // the network refresh starts.
        this.bindButtons();
        this.bindThread();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Please wait..");
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        this.loadThread();

    }

    /**
     * Fetches the thread by id with the user's credentials on a BackgroundTask. A success response
     * refills the cached Question from the first item of its data array and posts a redraw that
     * dismisses the progress dialog. A failed status, a missing forum entry, or a JSON or IO error
     * leaves the dialog showing, and onFinished reports that as a network error.
     */
    public void loadThread() {
        BackgroundTask task = new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                AppDelegate app = (AppDelegate) getApplication();
                JsonHttpClient client = new JsonHttpClient("http://www.portal.example:8200/controllers/getThread",
                        app.getUser().getUsername(), app.getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("tid", threadId);
                    JSONObject response = client.sendJson(object);
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        // Fetched data is applied only to a question already in the cache; for an
                        // unknown forum id the request runs but nothing changes.
                        if (app.getForumData().containsKey(forumId)) {
                            ((Question) app.getForumData().get(forumId)).fromJson(response.getJSONArray("data").getJSONObject(0));
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    bindThread();
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                // A shown thread dismisses the dialog; still showing, it could not be loaded
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(ViewThread.this);
                        builder.content("Please check your network connection.");
                        builder.show();
                    } catch (Exception e) {
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * The edit button is not bound here; bindThread binds it only when it makes it visible.
     */
    void bindButtons() {
        findViewById(R.id.view_thread_back_btn).setOnClickListener(this);
        findViewById(R.id.thank_btn).setOnClickListener(this);
        findViewById(R.id.reply_btn).setOnClickListener(this);
    }

    /**
     * Redraws everything from the cached Question for forumId; without a "tid" extra or a cache
     * entry it only clears the reply box and flattens the card. It can run many times, so it
     * empties the reply list before rebuilding it.
     */
    void bindThread() {
        final CircleImageView profileImage = this.findViewById(R.id.thread_profile_image_view);
        TextView askedBy = this.findViewById(R.id.asked_by_textview);
        EditText editText = this.findViewById(R.id.detail_edittext);
        if(editText != null) {
            editText.setText("");
        }
        TextView reply = this.findViewById(R.id.reply_textview);

        TextView subjectCode = this.findViewById(R.id.subject_code_textview);
        TextView title = this.findViewById(R.id.title_textview);
        TextView postedTime = this.findViewById(R.id.posted_time_textview);
        TextView status = this.findViewById(R.id.forum_status_text);
        TextView edited = this.findViewById(R.id.edited_text);
        HtmlTextView content = this.findViewById(R.id.thread_cell_content);
        CardView cardView = this.findViewById(R.id.thread_cardView);

        cardView.setCardElevation(0);

        AppDelegate app = (AppDelegate) getApplication();
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("tid")) {
            this.threadId = getIntent().getExtras().getString("tid");
            this.forumId = getIntent().getExtras().getString("forumId");
            if (app.getForumData().containsKey(this.forumId)) {
                Question question = (Question) app.getForumData().get(this.forumId);
                // Editing is offered only while no best answer is set ("0"), the user is the
                // author, and there is at least one reply; otherwise the edit button, thank button
                // and textView18 are hidden.
                if(question.getBestAnswer().equals("0") && question.getAuthor().getUsername().equals(app.getUser().getUsername()) && question.getReplies().size() > 0) {
                    this.findViewById(R.id.thread_edit_btn).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.thread_edit_btn).setOnClickListener(this);
                } else {
                    this.findViewById(R.id.thread_edit_btn).setVisibility(View.INVISIBLE);
                    this.findViewById(R.id.thank_btn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.textView18).setVisibility(View.INVISIBLE);
                }

                // An empty picture path skips the load, leaving the image view as the layout set
                // it.
                if(!question.getAuthor().getDp().isEmpty()) {
                    RequestCreator requestCreator = AppUtils.getPicasso(this).load("http://www.portal.example:8200/" + question.getAuthor().getDp());
                    requestCreator.priority(Picasso.Priority.HIGH);
                    requestCreator.placeholder(R.drawable.profile_empty);
                    requestCreator.into(profileImage);

                }

                String name = "";
                // Compares the user's full name with the author's first two name parts, spaces
                // removed and lower-cased; "Ann Lee" and ["ann", "lee"] both give "annlee", so the
                // bold "Asked by You" text is shown. The names array needs at least two entries.
                if(app.getUser().getFullName().replaceAll(" ", "").toLowerCase().equals((question.getAuthor().getNames()[0] + question.getAuthor().getNames()[1]).replaceAll(" ", "").toLowerCase())) {
                    name = "Asked by <b>You</b>";
                } else {
                    name = question.getAuthor().getNames()[0] + " " + question.getAuthor().getNames()[1];
                }

                if(name.isEmpty()) {
                    name = question.getAuthor().getUsername();
                }

                // API 24 and up use the mode-taking fromHtml; older levels use the single-argument
                // form, and both render the bold tag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    askedBy.setText(Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    askedBy.setText(Html.fromHtml(name));
                }

                reply.setText(String.format(Locale.getDefault(), "%d", question.getReplies().size()));
                subjectCode.setText(question.getCategory());
                title.setText(question.getTitle());

                // Times are parsed as UTC in ISO-8601 form with milliseconds and a literal Z; a
                // time in any other form is logged and the posted-time text is left unchanged.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                try {
                    Date date = dateFormat.parse(question.getTime());
                    postedTime.setText(TimeAgo.timeAgo(date.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String quest = "";

                try {
                    // Content is stored URL-encoded; decoding turns "+" into spaces and %xx
                    // escapes into characters before the text is rendered as HTML.
                    quest = URLDecoder.decode(question.getContent(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (!quest.isEmpty()) {
                    HtmlImageGetter imageGetter = new HtmlImageGetter(content, this);
                    // Tables in the HTML are drawn as a "[tap to view table]" link; a tap goes
                    // through TableClickSpan, which opens the table's HTML in WebViewActivity.
                    DrawTableLinkSpan span = new DrawTableLinkSpan();
                    span.setTableLinkText("[tap to view table]");
                    content.setClickableTableSpan(new ViewThread.TableClickSpan());
                    content.setDrawTableLinkSpan(span);
                    content.setHtml(quest, imageGetter, quest);
                    // Removes any height cap so long content is shown in full.
                    content.setMaxHeight(Integer.MAX_VALUE);
                    content.invalidate();

                }

                // Any best-answer value other than "0" shows the status text.
                status.setVisibility(question.getBestAnswer().equals("0") ? View.INVISIBLE : View.VISIBLE);
                edited.setVisibility(question.isEdited() ? View.VISIBLE : View.INVISIBLE);

                LinearLayout repliesHolder = this.findViewById(R.id.replies_holder);
                repliesHolder.removeAllViews();
                // Reply rows follow the map's iteration order, one inflated row per comment.
                for (Map.Entry<String, Comment> entry : question.getReplies().entrySet()) {
                    Comment comment = entry.getValue();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.replies_cell, null);
                    TextView replyBy = view.findViewById(R.id.replies_asked_by_textview);
                    replyBy.setText(comment.getAuthor().getNames()[0] + " " + comment.getAuthor().getNames()[1]);
                    final CircleImageView image = view.findViewById(R.id.replies_thread_profile_image_view);
                    RequestCreator requestCreator = AppUtils.getPicasso(this).load(
                            "http://www.portal.example:8200/" + comment.getAuthor().getDp());
                    requestCreator.priority(Picasso.Priority.HIGH);
                    requestCreator.placeholder(R.drawable.profile_empty);
                    requestCreator.into(image);

                    TextView replyContent = view.findViewById(R.id.replies_content_textview);
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Replies use compact mode on newer API levels, while the author line
                            // uses legacy mode.
                            replyContent.setText(Html.fromHtml(URLDecoder.decode(comment.getContent(), "UTF-8"), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            replyContent.setText(Html.fromHtml(URLDecoder.decode(comment.getContent(), "UTF-8")));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    TextView time = view.findViewById(R.id.replies_posted_time_textview);
                    try {
                        // The same UTC formatter is reused for every reply; a reply time that
                        // fails to parse leaves that row's time text unset.
                        Date date = dateFormat.parse(comment.getTime());
                        time.setText(TimeAgo.timeAgo(date.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    repliesHolder.addView(view);

                }

                LinearLayout replyHolder = this.findViewById(R.id.reply_holder);
                // A student who is not the thread's author gets the reply box replaced by two
                // lines saying they cannot reply; staff, managers and the author keep it.
                if (!question.getAuthor().getUsername().equals(app.getUser().getUsername()) &&
                        app.getUser().getRole().equals("user")) {
                    replyHolder.removeAllViews();
                    TextView tv = new TextView(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tv.setText(Html.fromHtml("<b>You cannot reply!</b>", Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tv.setText(Html.fromHtml("<b>You cannot reply!</b>"));
                    }
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    replyHolder.addView(tv);
                    tv = new TextView(this);
                    tv.setText("You are not author of the thread");
                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    replyHolder.addView(tv);
                }

                // Once a best answer is set, the reply area is emptied for everyone, the author
                // included.
                if (!question.getBestAnswer().equals("0")) {
                    replyHolder.removeAllViews();
                }
            }
        }
    }

    /**
     * Span that opens WebViewActivity with the HTML of the tapped table under "data"; newInstance
     * hands the library new spans of this subclass, so taps reach onClick below.
     */
    private class TableClickSpan extends ClickableTableSpan {

        @Override
        public ClickableTableSpan newInstance() {
            return new TableClickSpan();
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(ViewThread.this, WebViewActivity.class);
            intent.putExtra("data", getTableHtml());
            startActivity(intent);
        }
    }
}
