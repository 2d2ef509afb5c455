/*
 * Pairs a listener with a fixed tag, so one ActionListener can serve many clickable views and tell
 * them apart by the view and the tag it gets back.
 */
package com.ralvetro.kecportal.helper;

import android.view.View;

public class ClickDispatcher implements View.OnClickListener {

    public interface ActionListener {

        public void onAction(View view, Object param);

    }

    private ActionListener listener;
    private Object tag;

    public ClickDispatcher(ActionListener listener, Object tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void onClick(View view) {
        // A null listener turns the click into a no-op.
        if(listener != null) {
            listener.onAction(view, tag);
        }
    }
}
