/*
 * Receives a Picasso load for HtmlImageGetter and hands the result to the main thread. There, a
 * runnable puts the result into the proxy drawable and refreshes the TextView. Each instance stays
 * in the static set from construction until it succeeds or fails.
 */
package com.ralvetro.kecportal.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class PicassoTarget  implements Target {

    final HtmlImageGetter getter;
    final ProxyBitmapDrawable proxy;
    // Picasso holds its targets only weakly: each one is kept here until its load ends
    static final java.util.Set<PicassoTarget> loading = new java.util.HashSet<>();
    PicassoTarget(HtmlImageGetter getter, ProxyBitmapDrawable proxy) {
        this.getter = getter;
        this.proxy = proxy;
        loading.add(this);
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        loading.remove(this);
        Runnable r = new SetBitmapRunnable(this, bitmap);
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper makes the drawable and view update run on the UI thread,
        // whichever thread delivered the callback.
        handler.post(r);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        loading.remove(this);
        Runnable r = new SetDrawableRunnable(this, errorDrawable);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        System.out.println("Failed");
    }
}
