/*
 * One abstract method, so a lambda can implement it.
 */
package com.ralvetro.kecportal.helper;

/**
 * Reports the position that was selected.
 */
public interface IntCallback {

    void onSelected(int value);
}
