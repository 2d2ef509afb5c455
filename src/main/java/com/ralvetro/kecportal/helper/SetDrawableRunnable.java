/*
 * The main-thread step after a failed load: puts Picasso's error drawable into the proxy with the
 * same 10 px offset as SetBitmapRunnable, then re-sets the text so the view redraws.
 */
package com.ralvetro.kecportal.helper;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

 class SetDrawableRunnable implements Runnable {
    final PicassoTarget target;
    final Drawable drawable;
    SetDrawableRunnable(PicassoTarget target, Drawable drawable) {
        this.target = target;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.setBounds(10, 10, 10 + drawable.getIntrinsicWidth(), 10 + drawable.getIntrinsicHeight());
        target.proxy.setBounds(10, 10, 10 + drawable.getIntrinsicWidth(), 10 + drawable.getIntrinsicHeight());
        target.proxy.delegate = drawable;
        ((TextView) target.getter.view).setText(((TextView) target.getter.view).getText());
        System.out.println("Loaded");
    }
}
