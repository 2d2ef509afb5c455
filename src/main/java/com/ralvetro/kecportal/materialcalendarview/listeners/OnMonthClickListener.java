package com.ralvetro.kecportal.materialcalendarview.listeners;

/* Stands in for the calendar widget's month title click listener (the app's materialcalendarview package). */
public interface OnMonthClickListener {
    void onClick();
}
