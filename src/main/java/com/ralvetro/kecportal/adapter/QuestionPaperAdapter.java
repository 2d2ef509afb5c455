/*
 * Shows a JSON array of question papers as cards in a RecyclerView and passes the JSON object of a
 * tapped paper to an ObjectCallback. Each cell is inflated from question_paper_cell. Binding reads
 * the object at the cell's position and shows its SubjectCode and year when they are present.
 * Every card also shows the single subject string given to the constructor.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPaperAdapter extends RecyclerView.Adapter<QuestionPaperAdapter.QuestionPaperViewHolder> {

    private Context            context;
    private ObjectCallback     listener;
    private String              subject;
    /**
     * The same array supplies the row count, the text bound into each cell and the object handed
     * to the listener on a tap.
     */
    private JSONArray papers;

    /**
     * category becomes the subject text on every card; listener may be null, and then taps do
     * nothing.
     */
    public QuestionPaperAdapter(Context context, String category, JSONArray content, String action, ObjectCallback listener) {
        super();
        this.context = context;
        this.subject = category;
        this.papers = content;
        this.listener = listener;
    }

    @NonNull
    @Override
    public QuestionPaperAdapter.QuestionPaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        QuestionPaperAdapter.QuestionPaperViewHolder holder = new QuestionPaperAdapter.QuestionPaperViewHolder(inflater.inflate(R.layout.question_paper_cell, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionPaperAdapter.QuestionPaperViewHolder holder, final int position) {
        // Starts as an empty object so that, if the position cannot be read, the has() checks
        // below fail and only the subject text is set.
        JSONObject paper = new JSONObject();
        try {
            paper = this.papers.getJSONObject(position);
        }
        catch (JSONException e) {
           e.printStackTrace();
        }
        try
        {
            if(paper.has("SubjectCode")){
                holder.categoryText.setText(paper.getString("SubjectCode"));
            }


            holder.subjectText.setText(subject);

            if(paper.has("year")){
                holder.yearText.setText(paper.getString("year"));
            }



        }
        catch (JSONException ignored)
        {

        }
        // The tap reads the object again at the position captured when this cell was bound, and
        // hands it to the listener.
        holder.cardView.setOnClickListener(v -> {
            if(listener != null){
                try {
                    listener.onData(papers.getJSONObject(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });


    }

    @Override
    public int getItemCount() {
        // A null array gives zero rows instead of throwing.
        return this.papers != null ? this.papers.length() : 0;
    }

    /**
     * Looks up the card and its three text views once for each inflated cell, so binding only sets
     * text.
     */
    class QuestionPaperViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView categoryText;
        TextView subjectText;
        TextView yearText;

        public QuestionPaperViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.question_paper_cardview);
            categoryText = itemView.findViewById(R.id.category_text);
            subjectText = itemView.findViewById(R.id.subject_text);
            yearText = itemView.findViewById(R.id.year_text);


        }
    }
}
