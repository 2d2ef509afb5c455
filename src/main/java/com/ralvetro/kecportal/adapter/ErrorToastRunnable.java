package com.ralvetro.kecportal.adapter;

import c.a.a.f;

/**
 * Runs on the main thread after a fetch for more threads. It does nothing when the fetch
 * succeeded.
 */
class ErrorToastRunnable implements Runnable
{
    final ThreadsAdapter owner;

    final boolean fetchSucceeded;

    ErrorToastRunnable(ThreadsAdapter owner, boolean fetchSucceeded)
    {
        this.owner = owner;
        this.fetchSucceeded = fetchSucceeded;
    }

    @Override
    public void run()
    {
        if (!this.fetchSucceeded) {
            // Show an error dialog, then refresh the list
            try
            {
                f.e dialogBuilder = new f.e(this.owner.context);
                dialogBuilder.a("Unable fetch more data please check your network connection.");
                dialogBuilder.c();
            } catch (Exception ignored) {
            }
            // The list is redrawn even when the dialog throws, since that failure is swallowed
            // above.
            this.owner.notifyDataSetChanged();
        }
    }
}
