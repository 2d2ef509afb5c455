package com.ralvetro.kecportal.materialcalendarview.exceptions;

/* Stands in for the calendar widget's own exception (the app's materialcalendarview package,
   absent from the first commit): thrown when a date lies outside the calendar's month range. */
public class OutOfDateRangeException extends Exception {

    public OutOfDateRangeException(String message) {
        super(message);
    }
}
