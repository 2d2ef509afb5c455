/*
 * Callback that receives an EventDay, whose Calendar gives the day that was clicked.
 */
package com.ralvetro.kecportal.materialcalendarview.listeners;

import com.ralvetro.kecportal.materialcalendarview.EventDay;

/* Told of a tapped day. */
public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
