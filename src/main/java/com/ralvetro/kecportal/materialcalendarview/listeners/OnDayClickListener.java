package com.ralvetro.kecportal.materialcalendarview.listeners;

import com.ralvetro.kecportal.materialcalendarview.EventDay;

/* Stands in for the calendar widget's day click listener (the app's materialcalendarview package). */
public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
