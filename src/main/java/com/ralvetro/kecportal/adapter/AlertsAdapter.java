/*
 * Lists Notification items as rows, each with the launcher icon, a title and a body. The view
 * holder keeps no view references, so every bind looks the three views up again on the row.
 * Tapping a row whose type is "event" starts the Calendar activity with the notification's
 * eventDate as an extra. Rows of any other type do nothing on tap.
 */
package com.ralvetro.kecportal.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvetro.kecportal.Calendar;
import com.ralvetro.kecportal.R;
import com.ralvetro.kecportal.model.Notification;

import java.util.List;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {

    private List<Notification> alerts;

    /**
     * Used to load the icon drawable and to start the Calendar activity from a row tap.
     */
    private Activity activity;

    public AlertsAdapter(FragmentActivity activity, List<Notification> alerts) {
        this.activity = activity;
        this.alerts = alerts;
    }

    class AlertViewHolder extends RecyclerView.ViewHolder {

        AlertViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_item, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        // Forces the recycled row visible before it is filled.
        holder.itemView.setVisibility(View.VISIBLE);
        ImageView imageView = holder.itemView.findViewById(R.id.alert_image);
        TextView titleText = holder.itemView.findViewById(R.id.alert_title);
        TextView messageText = holder.itemView.findViewById(R.id.alert_message);
        // Every row gets the same launcher icon, whatever the alert type.
        imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.mipmap.ic_launcher));
        titleText.setText(alerts.get(position).title);
        messageText.setText(alerts.get(position).body);

        // The lambda captures the bind-time position, so the tap reads the notification at that
        // index in the list.
        holder.itemView.setOnClickListener(v -> {
            if (alerts.get(position).type.equals("event")) {
                Intent intent = new Intent(activity, Calendar.class);
                intent.putExtra("eventDate", alerts.get(position).eventDate);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }
}
