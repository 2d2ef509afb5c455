/*
 * Shows a list of notes in a RecyclerView, each a numbered question with an expandable HTML
 * answer, and lets the signed-in user star a note, keep it for later, mark it complete or file it
 * under tags. onBindViewHolder fills a recycled row from the note at its position and from the
 * user and tag map held by the application object. addReferences and addReferenceCell then lay out
 * image and video thumbnails, which loadImage fetches. The row buttons get their listeners once
 * per view holder; each sends its change through the application object and, on success, edits the
 * note's local lists on the main thread and rebinds every row. Expanded rows are remembered by
 * position in expandedStates, which binding and the tap handler both read.
 */
package com.ralvetro.kecportal.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.flyco.roundview.RoundTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.Notes;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.WebViewActivity;
import com.ralvetro.kecportal.YoutubePlayerActivity;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.HtmlImageGetter;
import com.ralvetro.kecportal.helper.HtmlTextView;
import com.ralvetro.kecportal.helper.ImageViewerDialog;
import com.ralvetro.kecportal.helper.IntCallback;
import com.ralvetro.kecportal.helper.ObjectCallback;
import com.ralvetro.kecportal.NoteDialog;
import com.ralvetro.kecportal.model.Attachment;
import com.ralvetro.kecportal.model.Note;
import com.ralvetro.kecportal.model.Tag;
import com.wefika.flowlayout.FlowLayout;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;

/**
 * Every path that reaches the application object casts context to Activity and its application to
 * AppDelegate, so the adapter must be built with an Activity whose application is an AppDelegate,
 * or binding and taps throw ClassCastException.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {

    Context context;
    List<Note> notes;
    /**
     * Holds the latest tag picker so its selection callback can dismiss it through this field.
     */
    NoteDialog tagDialog;
    /**
     * Shared by all rows; any dialog still showing here is dismissed before a new one is made.
     */
    ProgressDialog progressDialog;
    private Typeface typeface;
    /**
     * Passed unchanged to every star, read-later, mark and tag-membership call on the application
     * object.
     */
    AppUtils.ReadingFormat readingFormat;
    /**
     * Keyed by adapter position, not by note, so the expanded flag outlives the recycling of row
     * views; a missing key reads as collapsed.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();

    public NotesAdapter(Context context, List<Note> notes, AppUtils.ReadingFormat readingFormat)
    {
        this.context = context;
        this.notes = notes;
        this.readingFormat = readingFormat;
        // Loaded once from the app assets and applied to the question and answer text of every
        // bound row.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");


    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return notes == null ? 0 : notes.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        View v = LayoutInflater.from(context).inflate(R.layout.notes_data_cell, parent, false);
        return new NoteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {


        // Read from the holder at bind time; the lookups below use this value, while the numbering
        // and the saved expand flag use the position argument.
        final int adapterPosition = holder.getAdapterPosition();

        System.out.println("Position : " + adapterPosition);

        final AppDelegate delegate = (AppDelegate) ((Activity) context).getApplication();

        // The number is the position plus one, so position 0 with the question "What is X?" shows
        // "1. What is X?".
        holder.questionText.setText(String.format(Locale.getDefault(), "%d. %s",position+1, notes.get(adapterPosition).getQuestion()));


        //Expand and Collapse Layout
        if(expandedStates.get(position, false)) {

            // A recycled holder keeps the previous row's expanded state, so both branches are
            // needed to set the layout from this position's saved flag.
            holder.answerLayout.expand();
        }
        else {

            holder.answerLayout.collapse();
        }


        // Favourite button decide
        Drawable favouriteDrawable = ContextCompat.getDrawable(context,
                notes.get(position).getStarredBy().contains(delegate.getUser().getUsername()) ?
                        R.drawable.star_on_xxhdpi : R.drawable.star_off_xxhdpi);

        // Each icon shows whether the current username appears in the matching list of the note:
        // starredBy here, then readLaterBy and markedBy. The click handlers in the view holder
        // edit those same lists.
        holder.favouriteImage.setImageDrawable(favouriteDrawable);

        // Read later button decide
        Drawable readLaterDrawable = ContextCompat.getDrawable(context,
                notes.get(position).getReadLaterBy().contains(delegate.getUser().getUsername()) ?
                        R.drawable.read_on_xxhdpi : R.drawable.read_off_xxhdpi);

        holder.readLaterButton.setCompoundDrawablesWithIntrinsicBounds(readLaterDrawable, null, null, null);

        // Complete button decide
        Drawable completeDrawable = ContextCompat.getDrawable(context,
                notes.get(position).getMarkedBy().contains(delegate.getUser().getUsername()) ?
                        R.drawable.complete_on_xxhdpi : R.drawable.complete_off_xxhdpi);

        holder.completeButton.setCompoundDrawablesWithIntrinsicBounds(completeDrawable, null, null, null);

        // Title holder
        holder.titleHolder.setVisibility(notes.get(position).getNotedTo().size() > 0 ? View.VISIBLE : View.INVISIBLE);

        // Recycled holders still contain the previous note's tag chips, so they are cleared before
        // new ones are added.
        holder.titleHolder.removeAllViews();

        // Set only when a chip is actually added; a non-empty notedTo can still match no tag in
        // the map.
        boolean didAdd = false;

        if(notes.get(position).getNotedTo().size() > 0) {

            // Walks the application's tag map and adds a chip for each tag whose id is in the
            // note's notedTo. For example, notedTo holding ids 3 and 7 against a map with tags 3
            // and 5 yields a single chip for tag 3.
            for(final Map.Entry<String, Tag> entry :delegate.getNotes().entrySet()) {

                if(notes.get(position).getNotedTo().contains(entry.getValue().getId())) {

                    View cell = LayoutInflater.from(context).inflate(R.layout.round_text_cell, null);
                    cell.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT));

                    RoundTextView titleView = cell.findViewById(R.id.notes_title);
                    titleView.setText(entry.getValue().getName());
                    // Tapping a chip opens the Notes screen for that tag.
                    titleView.setOnClickListener(view -> {

                        Intent i = new Intent(context, Notes.class);
                        // The Tag goes in as a Serializable extra.
                        i.putExtra("data", entry.getValue());
                        context.startActivity(i);
                    });


                    holder.titleHolder.addView(cell);

                    didAdd = true;
                }
            }
        }

        if(!didAdd) {

            // INVISIBLE rather than GONE keeps the chip row's space in the card, so cards with and
            // without tags keep the same layout.
            holder.titleHolder.setVisibility(View.INVISIBLE);
        }

        // Shared by the card and the answer text, so a tap on either toggles the same position.
        View.OnClickListener onClickListener = view -> {

            if(expandedStates.get(position, false)) {

               holder.answerLayout.collapse();
            } else {

                holder.answerLayout.expand();
            }

            // The flag is flipped after the animation is chosen: a stored false expands the row
            // and then stores true.
            expandedStates.put(position,  !expandedStates.get(position, false));
        };



        holder.cardView.setOnClickListener(onClickListener);
        // The answer view gets the listener as well, so taps that land on the HTML text also
        // toggle the row.
        holder.answerText.setOnClickListener(onClickListener);


        // A long press opens the full raw answer, with its attachments, in WebViewActivity.
        View.OnLongClickListener onLongClickListener = view -> {

            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("data", notes.get(adapterPosition).getAnswer());
            intent.putExtra("attachments", (Serializable)notes.get(adapterPosition).getAttachments());
            context.startActivity(intent);
            // Returning false leaves the long press unconsumed, which under Android's touch rules
            // lets the view's ordinary click handling still run on release.
            return false;
        };

        holder.cardView.setOnLongClickListener(onLongClickListener);
        holder.answerText.setOnLongClickListener(onLongClickListener);


        // References are rebuilt on every bind because the holder may carry another note's cells.
        addReferences(position, holder);

        String decodedHtml = "";
        try
        {
            // The stored answer is URL-encoded HTML. UTF-8 is always supported by the Java
            // platform; if the exception were thrown anyway, the empty string stays in place.
            decodedHtml = URLDecoder.decode(notes.get(adapterPosition).getAnswer(), "UTF-8");

        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // Loads images referenced in the HTML and draws them into answerText.
        HtmlImageGetter imageGetter = new HtmlImageGetter(holder.answerText, context);
        DrawTableLinkSpan drawTableLinkSpan = new DrawTableLinkSpan();
        // Tables in the answer are drawn as this tap text instead of inline.
        drawTableLinkSpan.setTableLinkText("[tap to view table]");

        TableLinkSpan span = new TableLinkSpan();
        span.setPosition(position);
        // Tapping a table link goes to TableLinkSpan.onClick, which opens that table alone.
        holder.answerText.setClickableTableSpan(span);
        holder.answerText.setDrawTableLinkSpan(drawTableLinkSpan);
        // The decoded HTML is what gets rendered; the raw answer is handed along with it.
        holder.answerText.setHtml(decodedHtml, imageGetter, notes.get(position).getAnswer());

        // The null check only skips styling, and the shared asset typeface is reapplied on each
        // bind.
        if(typeface != null) {

            holder.answerText.setTypeface(typeface);
            holder.questionText.setTypeface(typeface, Typeface.BOLD);
        }

    }

    /**
     * Clears the reference area and, only when the note has attachments, adds a bold label and a
     * wrapping FlowLayout with one thumbnail cell per image or video attachment.
     */
    private void addReferences(int position, NotesAdapter.NoteViewHolder holder) {

        holder.referenceHolder.removeAllViews();

        if(notes.get(position).getAttachments().size() > 0) {

            TextView textView = new TextView(context);
            textView.setText("References : ");
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

            holder.referenceHolder.addView(textView);

            FlowLayout flowLayout = new FlowLayout(context);
            flowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder.referenceHolder.addView(flowLayout);

            for(Attachment attachment : notes.get(position).getAttachments()) {

                // The type is lower-cased and stripped of spaces before the compare, so "IMAGE"
                // and "Im age" both match; types other than image and video add no cell.
                if(attachment.getType().toLowerCase().replaceAll(" ", "").equals("image")) {

                    // Image locations are relative paths appended to the server base.
                    addReferenceCell(false, null, "http://www.campus.example:8200/" + attachment.getLocation(), flowLayout);
                }
                else if(attachment.getType().toLowerCase().replaceAll(" ", "").equals("video")) {

                    // The video id is everything after the first "=", so a location ending
                    // "?v=abc123" gives "abc123"; with no "=", indexOf returns -1 and the whole
                    // location is used.
                    String videoId = attachment.getLocation().substring(attachment.getLocation().indexOf("=") + 1, attachment.getLocation().length());
                    // The thumbnail comes from YouTube's image service for that id, and the same
                    // id goes to the player on tap.
                    addReferenceCell(true, videoId, "http://img.youtube.com/vi/"+videoId+"/0.jpg", flowLayout);
                }
            }
        }
    }

    /**
     * Inflates a play cell for a video or an image cell otherwise, adds it to the flow layout with
     * small margins, wires its tap, then starts loading the thumbnail into the cell's ImageView.
     */
    private void addReferenceCell(boolean forVideo, final String videoId, String url, FlowLayout flowLayout) {

        ImageView imageView = null;

        if(forVideo) {

            View view = LayoutInflater.from(context).inflate(R.layout.youtube_play_cell, null);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the gap is five pixels on each side whatever the screen
            // density.
            lp.setMargins(5, 5,5,5);
            view.setLayoutParams(lp);

            imageView = view.findViewById(R.id.youtube_cell_image_view);
            flowLayout.addView(view);

            // The whole cell is clickable for videos and opens YoutubePlayerActivity with the id
            // under the "id" extra.
            view.setOnClickListener(v->{

                Intent i = new Intent(context, YoutubePlayerActivity.class);
                i.putExtra("id", videoId);
                context.startActivity(i);
            });
        }
        else {

            View view = LayoutInflater.from(context).inflate(R.layout.refetence_image_cell, null);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(5, 5,5,5);
            view.setLayoutParams(lp);

            imageView = view.findViewById(R.id.reference_cell_image_view);
            flowLayout.addView(view);

            imageView.setOnClickListener(v -> {

                // The viewer uses a fullscreen, title-less platform theme.
                ImageViewerDialog imageDialog = new ImageViewerDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                ImageView img = (ImageView)v;
                // Until its image has loaded the cell has no bitmap to show
                if(!(img.getDrawable() instanceof BitmapDrawable))
                    return;

                // The dialog is shown only when the viewer accepts the bitmap.
                if(imageDialog.setImage(((BitmapDrawable) img.getDrawable()).getBitmap()))
                    imageDialog.show();

            });
        }

        // Skips loading when the inflated cell has no view with the expected id.
        if(imageView == null)
            return;

        loadImage(forVideo, imageView,  url);
    }

    /**
     * Fetches the URL through the app's Picasso instance at high priority and puts the result
     * straight into the cell's ImageView; the isYoutube flag does not change the request.
     */
    private void loadImage(boolean isYoutube ,ImageView view, String imageUrl) {

        RequestCreator creator = AppUtils.getPicasso(context).load(imageUrl);
        creator.priority(Picasso.Priority.HIGH);
        creator.into(view);
    }


    /**
     * Holds the row's views and wires the button listeners once per holder; the listeners read
     * getAdapterPosition at tap time, so a reused holder acts on whichever note it currently
     * shows.
     */
    class NoteViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        HtmlTextView answerText; // Answer
        ImageView favouriteImage;
        TextView questionText;
        LinearLayout referenceHolder;
        ExpandableLayout answerLayout;
        Button readLaterButton, addNotesButton, completeButton;

        FlowLayout titleHolder;

        NoteViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            favouriteImage = itemView.findViewById(R.id.favourite_img);
            questionText = itemView.findViewById(R.id.question_text_view);
            referenceHolder = itemView.findViewById(R.id.notes_data_reference_holder);
            answerLayout = itemView.findViewById(R.id.notes_data_webView_holder);
            readLaterButton = itemView.findViewById(R.id.read_later_btn);
            addNotesButton = itemView.findViewById(R.id.add_notes_btn);
            completeButton = itemView.findViewById(R.id.complete_btn);
            titleHolder = itemView.findViewById(R.id.notes_title_holder);
            answerText = itemView.findViewById(R.id.webView);
            // Called once in the constructor, not on each bind, so no listeners pile up on
            // recycled holders.
            bindListeners();
        }

        /**
         * Star, read-later and complete follow one pattern: check whether the username is in the
         * note's list, call the matching add or remove on the application object, and on success
         * update the local list on the main thread and rebind.
         */
        void bindListeners() {

            favouriteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AppDelegate delegate = (AppDelegate) ((Activity) context).getApplication();
                    // The note is held from the tap, as the row's position may change before the reply
                    final Note note = notes.get(getAdapterPosition());

                    // A username already in starredBy means this tap unstars.
                    if(notes.get(getAdapterPosition()).getStarredBy().contains(delegate.getUser().getUsername())) {

                        delegate.unstarPost(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    // The list change and the adapter notification are posted to
                                    // the main looper because the callback's thread is not known
                                    // here and both touch the UI.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            note.getStarredBy().remove(delegate.getUser().getUsername());
                                            // Rebinds every row so the star icon is redrawn from
                                            // the updated list.
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {

                        delegate.starPost(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            note.getStarredBy().add(delegate.getUser().getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            readLaterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AppDelegate delegate = ((AppDelegate) ((Activity) context).getApplication());

                    // A username already in readLaterBy means this tap removes the note from
                    // read-later.
                    if(notes.get(getAdapterPosition()).getReadLaterBy().contains(delegate.getUser().getUsername())) {

                        delegate.unreadLater(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The note is looked up again from the holder's
                                            // position when the runnable runs, not held from the
                                            // tap.
                                            notes.get(getAdapterPosition()).getReadLaterBy().remove(delegate.getUser().getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {

                        delegate.readLater(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            notes.get(getAdapterPosition()).getReadLaterBy().add(delegate.getUser().getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AppDelegate delegate = ((AppDelegate) ((Activity) context).getApplication());

                    // A username already in markedBy means this tap unmarks the note as complete.
                    if(notes.get(getAdapterPosition()).getMarkedBy().contains(delegate.getUser().getUsername())) {

                        delegate.unmarkPost(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // As with read-later, the row is found by the holder's
                                            // position when this runs.
                                            notes.get(getAdapterPosition()).getMarkedBy().remove(delegate.getUser().getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else {

                        delegate.markPost(notes.get(getAdapterPosition()), readingFormat, new BoolCallback() {
                            @Override
                            public void onResult(boolean value) {

                                if(value) {

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            notes.get(getAdapterPosition()).getMarkedBy().add(delegate.getUser().getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            // Opens a tag picker; choosing a tag toggles the note's membership in it through the
            // application object, shows a progress dialog while that runs and a message when it
            // ends.
            addNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tagDialog = new NoteDialog(context, new IntCallback() {
                        @Override
                        public void onSelected(int value) {


                            // The picker is closed before the work starts, so only the progress
                            // dialog stays on screen.
                            if(tagDialog != null && tagDialog.isShowing())
                                tagDialog.dismiss();

                            if(progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("Please Wait...");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            final AppDelegate delegate = (AppDelegate) ((Activity) context).getApplication();
                            // The picker's index is applied to the tag map's values in iteration
                            // order, so it picks the tag found at that place in the map.
                            final Tag selectedTag = (Tag) delegate.getNotes().values().toArray()[value];

                            // Add the question to the tag if it isn't there yet, otherwise remove it
                            final Note note = notes.get(getAdapterPosition());
                            final boolean add = !notes.get(getAdapterPosition()).getNotedTo().contains(selectedTag.getId());
                            // On failure only the progress dialog is closed and an error message
                            // shown; the local notedTo is left untouched.
                            delegate.updateNoteMembership(add, notes.get(getAdapterPosition()), selectedTag,readingFormat, new BoolCallback() {
                                @Override
                                public void onResult(boolean ok) {


                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if(!ok) {

                                                if(progressDialog != null && progressDialog.isShowing())
                                                    progressDialog.dismiss();

                                                // A failure while building or showing the message is
                                                // ignored so the callback still finishes.
                                                try{

                                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                                    builder.content("Something wrong for add to notes try again.");
                                                    builder.show();

                                                }catch (Exception ex){}

                                            } else {

                                                // After a successful change the tag map is reloaded
                                                // before the local note is edited and the row
                                                // redrawn.
                                                delegate.loadNotes(new ObjectCallback() {
                                                    @Override
                                                    public void onData(Object data) {

                                                        // An add is recorded locally only when the reload
                                                        // returned data, while a removal is always applied:
                                                        // a null reload after adding leaves notedTo
                                                        // unchanged.
                                                        if(data != null && add) {

                                                            note.getNotedTo().add(selectedTag.getId());
                                                        }
                                                        else if(!add) {

                                                            note.getNotedTo().remove(selectedTag.getId());
                                                        }


                                                        // The dialogs and the rebind run on the main looper
                                                        // because this reload callback's thread is not known
                                                        // here.
                                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                if(progressDialog != null && progressDialog.isShowing())
                                                                    progressDialog.dismiss();

                                                                try{

                                                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                                                    builder.content(add ? "Question added to tag successfully." : "Question removed from selected tag successfully.");
                                                                    builder.show();

                                                                }catch (Exception ex){}



                                                                // Rebinding every row rebuilds the tag chips from
                                                                // the edited notedTo.
                                                                notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });

                    tagDialog.show();
                }
            });
        }
    }

    /**
     * Opens the HTML of a tapped table in WebViewActivity.
     */
    private class  TableLinkSpan extends ClickableTableSpan {

        @Override
        public ClickableTableSpan newInstance() {
            return new TableLinkSpan();

        }

        public void setPosition(int position) {


        }

        @Override
        public void onClick(View widget) {

            // getTableHtml gives the HTML of the tapped table, which goes in under the "data"
            // extra just as the long-press path sends the whole answer.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("data", getTableHtml());
            context.startActivity(intent);
        }
    }
}
