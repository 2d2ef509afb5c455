/*
 * One abstract method; TagsAdapter reacts to it with a success or a failure dialog.
 */
package com.ralvetro.kecportal.helper;

/**
 * Reports whether an operation succeeded.
 */
public interface BoolCallback {

    void onResult(boolean success);
}
