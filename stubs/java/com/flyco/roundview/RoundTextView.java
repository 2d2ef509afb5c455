/*
 * Keeps any plain colour background as a GradientDrawable whose corner radius is always half the
 * current height, whatever corner attributes the layout sets.
 */
package com.flyco.roundview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Stand-in for FlycoRoundView's RoundTextView: a TextView whose plain colour background is drawn
 * with rounded corners (radius half the view's height).
 */
public class RoundTextView extends AppCompatTextView {
    private final GradientDrawable roundBackground = new GradientDrawable();

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Drawable background = getBackground();
        if (background instanceof ColorDrawable)
            setBackgroundColor(((ColorDrawable) background).getColor());
    }

    @Override
    public void setBackgroundColor(int color) {
        roundBackground.setColor(color);
        setBackground(roundBackground);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        roundBackground.setCornerRadius(h / 2f);
    }
}
