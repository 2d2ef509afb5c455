/*
 * Supplies images for Html.fromHtml: it returns an empty ProxyBitmapDrawable at once and lets a
 * PicassoTarget fill it when the download ends, so the text shows first and images appear later.
 */
package com.ralvetro.kecportal.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralvetro.kecportal.R;

public class HtmlImageGetter implements Html.ImageGetter {

    Context context;
    /**
     * Must be a TextView, since the runnables that finish a load cast it to re-set its text.
     */
    View view;

    public HtmlImageGetter(View view,Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String s) {
        ProxyBitmapDrawable drawable = new ProxyBitmapDrawable();
        String imageUrl = s;

        // Relative image paths are served from the portal server
        if(!s.startsWith("http")) {
            imageUrl = "http://portal.example:8200/"+s;
        }

        Picasso picasso = AppUtils.getPicasso(context);
        RequestCreator requestCreator = picasso.load(imageUrl);

        // A failed load hands this drawable to the target, so the proxy still gets something to
        // draw.
        requestCreator.error(R.drawable.empty_img);

        PicassoTarget target = new PicassoTarget(this, drawable);

        requestCreator.into(target);
        return drawable;
    }

}
