package com.ralvetro.kecportal.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvetro.kecportal.Notes;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.model.Label;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An adapter class to the recycler view which holds the Units
 */
public class UnitsAdapter extends RecyclerView.Adapter<UnitsAdapter.UnitViewHolder> {
    /**
     * List of subjects
     */
    private List<Label> subjects;
    /**
     * Context
     */
    private Context context;
    /**
     * Marks
     */
    private JSONArray partATotal;
    /**
     * Totals for parts B, C and the summary, read by row index the same way as partATotal.
     */
    private JSONArray partBTotal;
    private JSONArray partCTotal;
    private JSONArray summaryTotal;

    /**
     * Obtained marks for each unit, paired by index with the total array of the same part.
     */
    private JSONArray partAObtained;
    private JSONArray partBObtained;
    private JSONArray partCObtained;
    private JSONArray summaryObtained;

    /**
     * @param context         Context used to inflate the cells and start activities
     * @param semSubjects     List of semestor subject;
     * @param partATotal      JSONArray of part A Total
     * @param partBTotal      JSONArray of part B Total
     * @param partCTotal      JSONArray of part C Total
     * @param summaryTotal    JSONArray of part Summary Total
     * @param partAObtained   JSONArray of part A Obtained
     * @param partBObtained   JSONArray of part B Obtained
     * @param partCObtained   JSONArray of part C Obtained
     * @param summaryObtained JSONArray of part Summary Obtained
     */
    public UnitsAdapter(Context context, List<Label> semSubjects, JSONArray partATotal, JSONArray partBTotal, JSONArray partCTotal, JSONArray summaryTotal, JSONArray partAObtained, JSONArray partBObtained, JSONArray partCObtained, JSONArray summaryObtained) {
        // The arrays are kept as given and are only read, at the bound position.
        this.context = context;
        this.subjects = semSubjects;
        this.partATotal = partATotal;
        this.partBTotal = partBTotal;
        this.partCTotal = partCTotal;
        this.summaryTotal = summaryTotal;
        this.partAObtained = partAObtained;
        this.partBObtained = partBObtained;
        this.partCObtained = partCObtained;
        this.summaryObtained = summaryObtained;
    }

    @Override
    public int getItemCount() {
        // Rows follow the label list; a null list shows no rows.
        return subjects != null ? subjects.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull final UnitViewHolder holder, final int position) {
        String unit = "";
        if (position == 0) {
            unit = "I";
        } else if (position == 1) {
            unit = "II";
        } else if (position == 2) {
            unit = "III";
        } else if (position == 3) {
            unit = "IV";
        } else {
            unit = "V";
        }
        holder.titleText.setText("Unit " + unit);
        holder.partAText.setText("Part A ");
        holder.partBText.setText("Part B ");
        holder.partCText.setText("Part C ");
        holder.summaryText.setText("Summary");
        // Each line joins obtained and total at this position, so obtained "8" and total "10" show
        // as 8/10. If an array is too short, getString throws, the remaining score lines in this
        // cell keep whatever text they had, and the error is only printed.
        try {
            holder.partAScoreText.setText(partAObtained.getString(position) + "/" + partATotal.getString(position));
            holder.partBScoreText.setText(partBObtained.getString(position) + "/" + partBTotal.getString(position));
            holder.partCScoreText.setText(partCObtained.getString(position) + "/" + partCTotal.getString(position));
            holder.summaryScoreText.setText(summaryObtained.getString(position) + "/" + summaryTotal.getString(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit number is one-based: the card at position 2, shown as Unit III, passes
                // position 3, along with isNotes false and this row's label text as SubjectCode.
                Intent intent = new Intent(context, Notes.class);
                intent.putExtra("isNotes", false);
                intent.putExtra("SubjectCode", subjects.get(position).getText());
                intent.putExtra("position", position + 1);
                context.startActivity(intent);
            }
        });

    }

    @NonNull
    @Override
    public UnitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated without attaching to the parent, because RecyclerView attaches the cell itself.
        UnitViewHolder holder = new UnitViewHolder(inflater.inflate(R.layout.units_cell, parent, false));
        return holder;
    }

    /**
     * View holder which contains {@link UnitsAdapter} cell view
     */
    public class UnitViewHolder extends RecyclerView.ViewHolder {
        /**
         * The cardview
         */
        private CardView cardView;
        /**
         * UI Text View
         */
        private TextView titleText;
        /**
         * Label views for the four mark lines, whose text is fixed at bind time.
         */
        private TextView partAText;
        private TextView partBText;
        private TextView partCText;
        private TextView summaryText;

        /**
         * Views that show each mark as obtained/total.
         */
        private TextView partAScoreText;
        private TextView partBScoreText;
        private TextView partCScoreText;
        private TextView summaryScoreText;

        /**
         * @param itemView the inflated {@link UnitsAdapter} view cell
         */
        public UnitViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each part's label and score views come from a matching pair of ids in units_cell:
            // first, second, third and four.
            cardView = itemView.findViewById(R.id.unit_card_view);
            titleText = itemView.findViewById(R.id.unit_title_text_view);
            partAText = itemView.findViewById(R.id.unit_first_text_view);
            partAScoreText = itemView.findViewById(R.id.unit_first_sub_text_view);
            partBText = itemView.findViewById(R.id.unit_second_text_view);
            partBScoreText = itemView.findViewById(R.id.unit_second_sub_text_view);
            partCText = itemView.findViewById(R.id.unit_third_text_view);
            partCScoreText = itemView.findViewById(R.id.unit_third_sub_text_view);
            summaryText = itemView.findViewById(R.id.unit_four_text_view);
            summaryScoreText = itemView.findViewById(R.id.unit_four_sub_text_view);
        }

    }
}
