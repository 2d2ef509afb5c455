/*
 * Holds a Calendar given at construction and returns that same object from getCalendar, never
 * copying it.
 */
package com.ralvetro.kecportal.materialcalendarview;

import java.util.Calendar;

/* The day a user tapped in the calendar. */
public class EventDay {

    private final Calendar mDay;

    public EventDay(Calendar day) {
        mDay = day;
    }

    public Calendar getCalendar() {
        return mDay;
    }
}
