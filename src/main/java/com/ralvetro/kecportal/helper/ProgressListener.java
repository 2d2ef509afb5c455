/*
 * TagsAdapter calls it for card taps and passes the row position.
 */
package com.ralvetro.kecportal.helper;

/**
 * Receives an int value: a progress, or the position of a clicked item.
 */
public interface ProgressListener {

    void onProgress(int progress);
}
