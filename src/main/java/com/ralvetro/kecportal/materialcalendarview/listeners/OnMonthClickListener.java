/*
 * Single-method callback with no arguments, so a lambda can implement it.
 */
package com.ralvetro.kecportal.materialcalendarview.listeners;

/* Told of a tap on the month title. */
public interface OnMonthClickListener {
    void onClick();
}
