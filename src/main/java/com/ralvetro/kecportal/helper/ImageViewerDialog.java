/*
 * The ImageView is built in the constructor and is the whole content of the dialog. setImage only
 * swaps its bitmap, so showing the dialog is still up to the caller.
 */
package com.ralvetro.kecportal.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A dialog, in the given theme, that shows one picture fitted to the screen.
 */
public class ImageViewerDialog extends Dialog {

    private final ImageView imageView;

    public ImageViewerDialog(Context context, int theme) {
        super(context, theme);
        imageView = new ImageView(context);
        // FIT_CENTER scales the picture to fit inside the view and keeps its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
    }

    /**
     * Shows bitmap in the dialog. Returns false, and shows nothing, when there is no bitmap.
     */
    public boolean setImage(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
