package com.ralvetro.kecportal.materialcalendarview.listeners;

/* Stands in for the calendar widget's page change listener (the app's materialcalendarview package). */
public interface OnCalendarPageChangeListener {
    void onChange();
}
