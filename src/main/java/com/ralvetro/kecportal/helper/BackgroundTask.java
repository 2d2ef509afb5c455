/*
 * Each execute starts a fresh Thread. cancelTask sets a volatile flag that both threads read and
 * interrupts the worker, which only affects onWork if onWork blocks or checks for interruption.
 * The flag is never reset, so a cancelled task stays cancelled.
 */
package com.ralvetro.kecportal.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a TaskCallback's onWork on a new thread, then its onFinished on the main thread. A task
 * cancelled before its work ends does not get onFinished.
 */
public class BackgroundTask {

    private final TaskCallback callback;
    private volatile boolean cancelled = false;
    private Thread thread;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        thread = new Thread(() -> {
            callback.onWork();
            if (!cancelled) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked again on the main thread, because the cancel can come after the post
                    // but before it runs.
                    if (!cancelled) {
                        callback.onFinished();
                    }
                });
            }
        });
        thread.start();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancelTask() {
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
