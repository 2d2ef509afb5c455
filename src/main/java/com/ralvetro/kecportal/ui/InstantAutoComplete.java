/*
 * An auto-complete text field that offers suggestions without needing typed characters: filtering
 * is always allowed, and gaining focus runs the filter on the current text.
 */
package com.ralvetro.kecportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    /**
     * Returning true lets even empty text trigger filtering instead of waiting for the
     * typed-character threshold.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context) {
        super(context);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        System.out.println("Rect : " + previouslyFocusedRect);
        // Filtering needs an adapter, so no list is requested when focus is lost or no adapter is
        // set.
        if (focused && getAdapter() != null) {
            performFiltering(getText(), 0);
        }
    }


}
