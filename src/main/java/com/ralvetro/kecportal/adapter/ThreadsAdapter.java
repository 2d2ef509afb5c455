/*
 * Lists forum questions as cards and, while paging is on, adds a footer row after the last
 * question that shows either a SEE MORE button or a spinner. A tap on the footer sets the loading
 * flag, rebuilds the list so the footer becomes a spinner, and asks the Forum activity for the
 * next page. The result of that request comes back through ErrorToastRunnable on the main thread.
 * The hosting screen keeps the paging state current through setPage, setSeeMoreHide and
 * setLoadingMore. Each question card shows the author, category, reply count, time since posting
 * and a best-answer marker, and opens ViewThread when tapped.
 */
package com.ralvetro.kecportal.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.Forum;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.ViewThread;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.TimeAgo;
import com.ralvetro.kecportal.model.Question;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Forum threads list. When seeMoreHide is false, an extra footer row follows the last thread: a
 * "SEE MORE" button, or a spinner while more threads load.
 */
public class ThreadsAdapter extends RecyclerView.Adapter<ThreadsAdapter.ThreadViewHolder> {

    /**
     * Package-visible so ErrorToastRunnable can build its dialog on it. It must be an Activity
     * whose application is an AppDelegate.
     */
    Context context;

    private List<Question> threads;
    private boolean seeMoreHide = true;

    /**
     * The last page loaded. A footer tap requests page + 1.
     */
    private int page;

    /**
     * Decides whether a new footer holder is a button or a spinner, and whether the footer gets a
     * tap listener.
     */
    private boolean isLoadingMore = false;

    /**
     * Kept so a footer tap can detach this adapter and attach it again, which drops the views the
     * list has already built.
     */
    private RecyclerView recyclerView;

    /**
     * When seeMoreHide is true there is no footer row.
     */
    public ThreadsAdapter(Context context, List<Question> threads,
                          boolean seeMoreHide, int page, RecyclerView recyclerView, boolean loadMore) {
        this.context = context;
        this.threads = threads;
        this.seeMoreHide = seeMoreHide;
        this.page = page;
        this.recyclerView = recyclerView;
    }

    public void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
    }

    public void setSeeMoreHide(boolean seeMoreHide) {
        this.seeMoreHide = seeMoreHide;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Returns the live list, so anything added to it shows up after the adapter is notified.
     */
    public List<Question> getThreads() {
        return threads;
    }

    /**
     * Also wraps the footer Button or ProgressBar. In that case only rootView is useful, because
     * the id lookups on a plain widget return null.
     */
    class ThreadViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileImage;
        TextView subjectCodeText;
        TextView askedByText;
        TextView replyCountText;
        TextView postedTimeText;
        TextView titleText;
        TextView statusText;

        View rootView;

        CardView cardView;

        ThreadViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            profileImage = itemView.findViewById(R.id.thread_profile_image_view);
            subjectCodeText = itemView.findViewById(R.id.subject_code_textview);
            askedByText = itemView.findViewById(R.id.asked_by_textview);
            replyCountText = itemView.findViewById(R.id.reply_textview);
            postedTimeText = itemView.findViewById(R.id.posted_time_textview);
            titleText = itemView.findViewById(R.id.title_textview);
            statusText = itemView.findViewById(R.id.forum_status_text);
            cardView = itemView.findViewById(R.id.thread_cardView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is only the footer slot at index threads.size(). With 10 threads and seeMoreHide
        // false, position 10 is type 1.
        if((seeMoreHide && !isLoadingMore) || position != threads.size())
            return 0;
        return 1;
    }

    @NonNull
    @Override
    public ThreadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // Prints both flags each time a footer holder is created.
        if(viewType == 1)
            System.out.println("IsLoadingExtra " + isLoadingMore + " See More Hide " + seeMoreHide);

        // The view type does not encode the loading flag, so the footer tap resets the adapter to
        // stop a cached button holder from being reused for the spinner.
        if(viewType == 1 && !isLoadingMore) {
            Button button = new Button(context);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setGravity(Gravity.CENTER);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_btn_bg));
            button.setText("SEE MORE");
            button.setTextColor(Color.WHITE);
            return new ThreadViewHolder(button);
        }else if(viewType == 1) {
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ThreadViewHolder(progressBar);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.thread_cell, parent, false);

        return new ThreadViewHolder(view);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull ThreadViewHolder holder, int position) {

        final int adapterPosition = holder.getAdapterPosition();

        // The footer binds only a tap listener, and only while not loading, so the spinner row
        // ignores taps.
        if(!seeMoreHide && position == this.threads.size()) {
            if(!isLoadingMore)
            holder.rootView.setOnClickListener(v -> {
                if (context instanceof Forum) {
                    // The flag is set first so the footer rebuilt by the adapter reset and
                    // notifyDataSetChanged is created as a spinner.
                    isLoadingMore = true;
                    recyclerView.setAdapter(null);
                    recyclerView.setAdapter(this);
                    notifyDataSetChanged();
                    ((Forum) context).loadThreads(page + 1, 4, new BoolCallback() {
                        @Override
                        public void onResult(boolean completed) {
                            // The callback may arrive on any thread. Posting to the main looper
                            // lets the runnable touch views and show a dialog.
                            new Handler(Looper.getMainLooper()).post(new ErrorToastRunnable(ThreadsAdapter.this, completed));
                        }
                    });
                }
            });
        }else{


        String postedBy;
        // The cast requires the context to be an Activity whose application is an AppDelegate.
        AppDelegate app = (AppDelegate) ((Activity) context).getApplication();
        // Names are compared with spaces removed and lower-cased, so "Ab Cd" and "abcd" match.
        String currentUserName = app.getUser().getFullName().replaceAll(" ", "").toLowerCase();
        // Joins the first two entries of the author's names array, so that array needs at least
        // two entries.
        String askedByName = (threads.get(position).getAuthor().getNames()[0] + threads.get(position).getAuthor().getNames()[1]).replaceAll(" ", "").toLowerCase();
        if (currentUserName.equals(askedByName)) {
            // The bold tag is rendered by Html.fromHtml below.
            postedBy = "Asked by <b>You</b>";
        } else {
            postedBy = threads.get(position).getAuthor().getNames()[0] + " " +
                    threads.get(position).getAuthor().getNames()[1];
        }

        // Null name parts become the word "null" in the concatenation. With two null parts only
        // " " is left, which trims to empty, so the username fallback is used.
        postedBy = postedBy.replaceAll("null", "");
        postedBy = postedBy.replaceAll("NULL", "").trim();

        if(postedBy.isEmpty())
            postedBy = threads.get(position).getAuthor().getUsername();

            // Loads a picture only when the author has a picture path. Otherwise the image view is
            // left as it is.
            if(!threads.get(position).getAuthor().getDp().isEmpty()) {
                // For the signed-in user's own picture, the user's getCacheBuster() value is
                // appended, so its URL differs from the plain URL used for other authors.
                if (threads.get(position).getAuthor().getUsername().equals(app.getUser().getUsername())) {
                    RequestCreator request = AppUtils.getPicasso(context).load("http://portal.example:8200/" + threads.get(position).getAuthor().getDp() + app.getUser().getCacheBuster());
                    request.priority(Picasso.Priority.HIGH);
                    request.placeholder(R.drawable.profile_empty);
                    request.into(holder.profileImage);
                } else {
                    RequestCreator request = AppUtils.getPicasso(context).load("http://portal.example:8200/" + threads.get(position).getAuthor().getDp());
                    request.priority(Picasso.Priority.HIGH);
                    request.placeholder(R.drawable.profile_empty);
                    request.into(holder.profileImage);
                }
            }

        holder.titleText.setText(threads.get(position).getTitle());
        holder.subjectCodeText.setText(threads.get(position).getCategory());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.askedByText.setText(Html.fromHtml(postedBy, Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.askedByText.setText(Html.fromHtml(postedBy));
        }

        // Formats the reply count with the device locale's digits.
        holder.replyCountText.setText(String.format(Locale.getDefault(),"%d",threads.get(position).getReplies().size()));

        // Setting the posted time
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The trailing Z is matched as a literal, so the zone is set to GMT to read the time as
        // UTC. If parsing fails, the previous time text stays.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date date = simpleDateFormat.parse(threads.get(position).getTime());
            long postedTime = date.getTime();
            holder.postedTimeText.setText(TimeAgo.timeAgo(postedTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The best-answer marker is hidden only when bestAnswer is the string "0".
        holder.statusText.setVisibility(threads.get(position).getBestAnswer().equals("0") ? View.INVISIBLE : View.VISIBLE);

        // Click listener to open the ViewThread screen
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ViewThread.class);
                // Reads the thread at the index captured at bind time.
                intent.putExtra("tid", threads.get(adapterPosition).getTid());
                intent.putExtra("forumId", threads.get(adapterPosition).getId());
                context.startActivity(intent);
            }
        });
        // Hides the author line when nothing is left after the cleanup above.
        if(postedBy.trim().isEmpty()){
            holder.askedByText.setVisibility(View.GONE);
        }else{
            holder.askedByText.setVisibility(View.VISIBLE);
        }
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so 10 threads with seeMoreHide false give 11 items. A null
        // list gives zero.
        return threads != null ? threads.size() + (seeMoreHide ? 0 : 1) : 0;
    }
}
