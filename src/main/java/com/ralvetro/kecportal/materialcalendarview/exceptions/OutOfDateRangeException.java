/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.ralvetro.kecportal.materialcalendarview.exceptions;

/* Thrown when a date lies outside the calendar's month range. */
public class OutOfDateRangeException extends Exception {

    public OutOfDateRangeException(String message) {
        super(message);
    }
}
