/*
 * Shows each Tag of a caller-owned map as a card and passes card taps to a ProgressListener as a
 * row position. When deleting is on, the delete button asks for confirmation and shows a wait
 * dialog. It then asks the app's AppDelegate to remove the note with the tag's id, and back on the
 * main thread it reports the outcome and asks the list to redraw. The single progressDialog field
 * is shared by the delete flows of all rows.
 */
package com.ralvetro.kecportal.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.ProgressListener;
import com.ralvetro.kecportal.model.Tag;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Lists tags from an ordered map, one card per entry. The map's iteration order sets the row
 * order.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {

    /**
     * May be null, in which case card taps do nothing.
     */
    private ProgressListener clickListener;
    /**
     * The wait dialog of the latest confirmed delete. Each confirmation replaces it, and it is
     * dismissed when a delete result arrives or when another delete button is tapped.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept by reference and never changed here, so the caller decides both the contents and the
     * row order.
     */
    private LinkedHashMap<String, Tag> tags;
    /**
     * Used to inflate rows and to build every dialog; the delete flow also casts it to Activity.
     */
    private Context context;
    private boolean showDelete;

    /**
     * Nothing is copied or checked here. A null map only makes the list empty, and context has to
     * satisfy the casts made later in the delete flow.
     */
    public TagsAdapter(Context context, LinkedHashMap<String, Tag> tags, boolean showDelete, ProgressListener clickListener) {
        this.context = context;
        this.tags = tags;
        this.showDelete = showDelete;
        this.clickListener = clickListener;
    }


    @Override
    public int getItemCount() {
        // A null map shows an empty list instead of failing.
        return this.tags != null ? this.tags.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final TagViewHolder holder, final int position) {
        // Captured by the card listener below, while the tag is looked up with position; both are
        // read once per bind.
        final int adapterPosition =  holder.getAdapterPosition();
        // Each bind copies the map values into an array to reach the entry at this position, so
        // row order always follows the map's iteration order.
        final Tag tag = (Tag) this.tags.values().toArray()[position];
        holder.firstText.setText(tag.getName());
        // For example, a label of "12" gives "12 questions".
        holder.secondText.setText(String.format(Locale.getDefault(), "%s %s",tag.getLabel(),"questions"));
        // INVISIBLE keeps the button's space, so the card layout is the same whether or not
        // deleting is allowed.
        holder.deleteButton.setVisibility(this.showDelete ? View.VISIBLE: View.INVISIBLE);
        // Holders are recycled, so the listener is set on every bind and replaces the one left
        // from the row this holder showed before.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(clickListener != null) {
                   // The listener gets the position captured at bind time, not the tag or its key.
                   clickListener.onProgress(adapterPosition);
               }
            }
        });
        // showDelete is fixed for the adapter, so either every row gets a delete listener or none
        // does.
        if(this.showDelete) {
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any progress dialog left open by an earlier delete is closed first, so only
                    // one is on screen.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                        builder.title("Confirmation");
                        builder.content("Do you want to remove the tag.");
                        builder.positiveText("Yes");
                        builder.negativeText("No");
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                // The context is cast to Activity below and its application to
                                // AppDelegate, so the adapter must be built with an Activity
                                // context of this app.
                                progressDialog = new ProgressDialog(context);
                                progressDialog.setMessage("Please wait...");
                                // Touching outside does not close the wait dialog while the
                                // removal is pending.
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                ((AppDelegate) ((Activity) context).getApplication()).removeNote(tag.getId(), new BoolCallback() {
                                    @Override
                                    public void onResult(final boolean removed) {
                                        // The removal result may arrive on another thread, so the
                                        // dialog and list updates are posted to the main looper.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                // The empty catch hides any failure to show the
                                                // result dialog, and notifyDataSetChanged below
                                                // still runs.
                                                try {
                                                  if(removed){
                                                      // Result dialogs carry only content text and no
                                                      // buttons.
                                                      MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                                      builder.content("Tag removed successfully");
                                                      builder.show();
                                                  }
                                                  else{
                                                      MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                                      builder.content("Unable to remove the tag try again.");
                                                      builder.show();
                                                  }
                                                } catch (Exception e) {
                                                }
                                                // This adapter never removes entries from its own
                                                // map. The rows change only if the map it was given
                                                // has been changed.
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // Any exception while building or showing the confirmation is swallowed,
                        // so the tap then has no visible effect.
                        builder.show();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. parent is still passed
        // so the width and height params of the layout's root are applied.
        View view = LayoutInflater.from(this.context).inflate(R.layout.home_notes_list_cell, parent, false);
        return new TagViewHolder(view);
    }

    /**
     * Looks up the four views once per holder, so each bind only sets text, visibility and
     * listeners.
     */
    class TagViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView firstText;
        TextView secondText;
        ImageView deleteButton;

        public TagViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.notes_cell_card_view);
            this.firstText = itemView.findViewById(R.id.notes_cell_first_text);
            this.secondText = itemView.findViewById(R.id.notes_cell_second__text);
            this.deleteButton = itemView.findViewById(R.id.notes_cell_delete_btn);
        }


    }
}
