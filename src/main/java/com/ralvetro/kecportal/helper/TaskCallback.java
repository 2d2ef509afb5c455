/*
 * onWork returns nothing, so any result has to be kept where onFinished can read it.
 */
package com.ralvetro.kecportal.helper;

/**
 * Work for a BackgroundTask: onWork runs off the UI thread, onFinished on the main thread after it.
 */
public interface TaskCallback {

    void onWork();

    void onFinished();
}
