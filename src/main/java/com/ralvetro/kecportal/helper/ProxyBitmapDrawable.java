package com.ralvetro.kecportal.helper;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Placeholder drawable that draws its delegate once one has been set.
 */
public class ProxyBitmapDrawable extends BitmapDrawable {

    /**
     * Draws nothing until delegate is set; bounds are set by whoever sets the delegate.
     */
    protected Drawable delegate;
    @Override
    public void draw(Canvas canvas) {
        if (delegate != null) {
            delegate.draw(canvas);
        }
    }
}
