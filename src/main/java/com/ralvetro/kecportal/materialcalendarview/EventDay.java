package com.ralvetro.kecportal.materialcalendarview;

import java.util.Calendar;

/* Stands in for the calendar widget's clicked day (the app's materialcalendarview package). */
public class EventDay {

    private final Calendar mDay;

    public EventDay(Calendar day) {
        mDay = day;
    }

    public Calendar getCalendar() {
        return mDay;
    }
}
