/*
 * Shows a list of Subject items in a RecyclerView as cards, with the subject code in the first
 * text view and the title in the second. Tapping a card hands that Subject to the ObjectCallback
 * given to the constructor, so the caller decides what a tap does. The adapter keeps the caller's
 * list reference, so the rows follow that list's contents.
 */
package com.ralvetro.kecportal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.helper.ObjectCallback;
import com.ralvetro.kecportal.model.Subject;

import java.util.List;

public class AcademicsAdapter extends RecyclerView.Adapter<AcademicsAdapter.AcademicsViewHolder> {

    private Context context;
    private List<Subject> academicItems;
    /**
     * May be null, in which case taps on cards do nothing.
     */
    private ObjectCallback listener;

    public AcademicsAdapter(Context context, List<Subject> academicItems, ObjectCallback listener) {
        this.context = context;
        this.academicItems = academicItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AcademicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Uses the context from the constructor rather than the parent's. attachToRoot is false
        // because RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(context).inflate(R.layout.academics_cell, parent, false);
        return new AcademicsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AcademicsViewHolder holder, final int position) {
        // Captured once when the cell is bound. The click handler reads the item at this index,
        // not the position at the moment of the tap.
        final int adapterPosition = holder.getAdapterPosition();

        holder.secondText.setText(academicItems.get(position).getSubjectTitle());
        holder.firstText.setText(academicItems.get(position).getSubjectCode());

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onData(academicItems.get(adapterPosition));

                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called against it.
        return academicItems != null ? academicItems.size() : 0;
    }

    /**
     * Looks up the card and both text views once per inflated cell, so each bind only sets text
     * and the click listener.
     */
    class AcademicsViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView firstText;
        TextView secondText;


        public AcademicsViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.academics_cell_card_view);
            firstText = itemView.findViewById(R.id.academics_cell_first_text);
            secondText = itemView.findViewById(R.id.academics_cell_second__text);
        }
    }
}
