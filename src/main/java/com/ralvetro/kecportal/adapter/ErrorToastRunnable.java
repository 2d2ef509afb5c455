/*
 * Runs on the main thread after ThreadsAdapter asks the Forum screen for more threads, and
 * receives whether that load succeeded. On failure it shows a network-error dialog on the
 * adapter's context and then calls notifyDataSetChanged on the adapter. On success it does
 * nothing.
 */
package com.ralvetro.kecportal.adapter;

import com.afollestad.materialdialogs.MaterialDialog;

class ErrorToastRunnable implements Runnable
{
    final ThreadsAdapter owner;

    /**
     * Only false leads to the dialog and the refresh.
     */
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
                // Any exception while building or showing the dialog is caught and ignored, so the
                // notifyDataSetChanged call below still runs.
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this.owner.context);
                dialogBuilder.content("Unable fetch more data please check your network connection.");
                dialogBuilder.show();
            } catch (Exception ignored) {
            }
            this.owner.notifyDataSetChanged();
        }
    }
}
