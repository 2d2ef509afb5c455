/*
 * Lists CalendarEvent items as cards, each with a title, a date-and-time description and a status
 * of Progress, Completed or Upcoming. Status is measured against the server date stored on the
 * signed-in user in the AppDelegate application, not against the device clock. The status text
 * then chooses both the text color and the card background. All parsing and formatting goes
 * through the shared DateUtils.formatter.
 */
package com.ralvetro.kecportal.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.DateUtils;
import com.ralvetro.kecportal.model.CalendarEvent;

import java.util.Date;
import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

    /**
     * Must be an Activity whose application is an AppDelegate, because onBindViewHolder casts it
     * to reach the user's server date.
     */
    private Context context;

    private List<CalendarEvent> events;

    public EventsAdapter(Context context, List<CalendarEvent> events) {
        this.context = context;
        this.events = events;
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView titleText;
        TextView descriptionText;
        TextView statusText;
        LinearLayout statusHolder;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            titleText = itemView.findViewById(R.id.title);
            descriptionText = itemView.findViewById(R.id.description);
            statusText = itemView.findViewById(R.id.statusText);
            statusHolder = itemView.findViewById(R.id.statusHolder);
        }
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        holder.titleText.setText(events.get(position).getTitle());
        String desc = "";

        if(events.get(position).getStart() != null) {
            // Start and end are read as "yyyy-MM-dd'T'HH:mm:ss". The description becomes
            // "dd-MM-yyyy hh:mm a", followed by " to hh:mm a" when an end is given.
            Date start = DateUtils.formatter.parse(events.get(position).getStart(), "yyyy-MM-dd'T'HH:mm:ss");

            // hh is the 12-hour clock, so a start at 14:30 shows its time as 02:30 PM.
            desc = DateUtils.formatter.format(start, "dd-MM-yyyy") + " " + DateUtils.formatter.format(start, "hh:mm a");

            if(events.get(position).getEnd() != null) {
                // An empty end string is skipped, so only the start part is shown.
                if(!events.get(position).getEnd().isEmpty()) {
                    Date end = DateUtils.formatter.parse(events.get(position).getEnd(), "yyyy-MM-dd'T'HH:mm:ss");
                    desc += " to " + DateUtils.formatter.format(end, "hh:mm a");
                }
            }

        }

        holder.descriptionText.setText(desc);

        String status = "";

        // Every row compares against this one server time rather than the phone's clock.
        Date currentDate = ((AppDelegate) ((Activity) context).getApplication()).getUser().serverDate;

        // With no start, the start stays at the current date. End then equals start, so the
        // day-only branch finds the same day and shows Progress.
        Date startDate = currentDate;

        if(events.get(position).getStart() != null)
            startDate = DateUtils.formatter.parse(events.get(position).getStart(),"yyyy-MM-dd'T'HH:mm:ss");

        // With no end or an empty end, end equals start and the event is handled as a single point
        // in the day-only branch.
        Date endDate = startDate;

        if(events.get(position).getEnd() != null && !events.get(position).getEnd().isEmpty())
            endDate = DateUtils.formatter.parse(events.get(position).getEnd(),"yyyy-MM-dd'T'HH:mm:ss");

        holder.statusHolder.setVisibility(View.VISIBLE);

        // The else below belongs to the inner if. If either date is null, neither branch runs and
        // the status text keeps whatever it already held.
        if(startDate != null && endDate != null)
        if(startDate.getTime() == endDate.getTime()){

            // Compare by day only
            startDate = DateUtils.formatter.parse(DateUtils.formatter.format(startDate, "dd-MM-yyyy"), "dd-MM-yyyy");
            // Formatting and then re-parsing with dd-MM-yyyy drops the time of day. For example,
            // an event at 09:00 and a server time of 17:00 on the same day compare equal and give
            // Progress.
            currentDate = DateUtils.formatter.parse(DateUtils.formatter.format(currentDate, "dd-MM-yyyy"), "dd-MM-yyyy");

            if(currentDate != null && startDate != null) {
                if(currentDate.getTime() == startDate.getTime()) {
                    status = "Progress";
                    holder.statusText.setText(status);
                }
                else if (currentDate.getTime() > startDate.getTime()) {
                    status = "Completed";
                    holder.statusText.setText(status);
                }
                else if (currentDate.getTime() < startDate.getTime()) {
                    status = "Upcoming";
                    holder.statusText.setText(status);
                }
            }
        }else{

            // Ranges compare full timestamps. A current time exactly on the start or end counts as
            // in progress.
            if(currentDate != null) {
                // Completed only when now is past both the start and the end.
                if(currentDate.getTime() > startDate.getTime() && currentDate.getTime() > endDate.getTime()){
                    status = "Completed";
                    holder.statusText.setText(status);
                }
                else if (currentDate.getTime() < startDate.getTime()) {
                    status = "Upcoming";
                    holder.statusText.setText(status);
                }else if (currentDate.getTime() >= startDate.getTime() && currentDate.getTime() <= endDate.getTime()) {
                    status = "Progress";
                    holder.statusText.setText(status);
                }
            }else holder.statusHolder.setVisibility(View.INVISIBLE);

        }

        // Each known status sets the text and the card background to the same color resource. Any
        // other text leaves both colors as they were.
        if(holder.statusText.getText() == "Progress") {
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.progress));

            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.progress));
        }
        else if (holder.statusText.getText() == "Completed"){
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.completed));

            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.completed));
        }
        else if (holder.statusText.getText() == "Upcoming"){
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.upcoming));

            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.upcoming));
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
