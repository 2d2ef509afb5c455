/*
 * Callback with a single argument-less onChange, called for a calendar page change.
 */
package com.ralvetro.kecportal.materialcalendarview.listeners;

/* Told when the calendar turns to another month. */
public interface OnCalendarPageChangeListener {
    void onChange();
}
