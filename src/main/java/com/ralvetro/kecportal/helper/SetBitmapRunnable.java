/*
 * The main-thread step after a successful load: wraps the bitmap, sizes the proxy to match and
 * re-sets the TextView's text so the image is laid out.
 */
package com.ralvetro.kecportal.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

class SetBitmapRunnable implements Runnable {
    final PicassoTarget target;
    final Bitmap bitmap;
    SetBitmapRunnable(PicassoTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // With no bitmap, the proxy keeps a null delegate and draws nothing.
        if (bitmap == null) return;
        Drawable d = new BitmapDrawable(target.getter.context.getResources(), bitmap);
        // The bounds are offset 10 px from the origin; e.g. a drawable 200x100 in intrinsic size
        // gets bounds (10,10,210,110), and the proxy is given the same bounds.
        d.setBounds(10, 10, 10 + d.getIntrinsicWidth(), 10 + d.getIntrinsicHeight());
        target.proxy.setBounds(10, 10, 10 + d.getIntrinsicWidth(), 10 + d.getIntrinsicHeight());
        target.proxy.delegate = d;
        // Re-setting the text forces the TextView to lay out the loaded image
        ((TextView) target.getter.view).setText(((TextView) target.getter.view).getText());
    }
}
