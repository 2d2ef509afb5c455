/*
 * Static helpers that keep no state apart from fontFile, which links two of them:
 * copyFontToStorage has to run in the current process before wrapHtml for the generated pages to
 * point at the font. The other helpers hash text, build push topic names, convert dp to pixels,
 * read screen and media store data, and load, scale and save images. Each of them works only on
 * its arguments and the given context.
 */
package com.ralvetro.kecportal.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils {

    /**
     * Posted on EventBus when a push message arrives.
     */
    public enum NotificationType {
        NOTIFICATION
    }

    /**
     * The notes page a note is shown on; sent to the server as its note type.
     */
    public enum ReadingFormat {
        SHORT,
        LONG,
        CASE_STUDY,
        SUMMARY
    }

    /**
     * Where copyFontToStorage put the font that wrapHtml links to.
     */
    private static File fontFile;

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text, 32 characters.
     */
    public static String md5(String text) {
        try {
            // Every Java platform is required to provide MD5, so the catch below is not expected
            // to run.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, hash) reads the bytes as a positive number, and %032x pads leading
            // zeros, so a hash that starts with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The push topic of a class: year of study (1-3, anything else is fourth) followed by the
     * department of the code (104 cse, 205 it, 114 mech, 106 ece), e.g. 1 and "104" give "firstcse".
     */
    public static String getCourseLabel(int year, String deptCode) {
        // The default covers 4 and any other value, so 0 or 7 also give "fourth".
        String yearLabel = "fourth";
        switch (year) {
            case 1:
                yearLabel = "first";
                break;
            case 2:
                yearLabel = "second";
                break;
            case 3:
                yearLabel = "third";
                break;
        }
        // An unknown code leaves the department empty, so 2 and "999" give just "second". A null
        // deptCode throws NullPointerException at the switch.
        String deptLabel = "";
        switch (deptCode) {
            case "104":
                deptLabel = "cse";
                break;
            case "205":
                deptLabel = "it";
                break;
            case "114":
                deptLabel = "mech";
                break;
            case "106":
                deptLabel = "ece";
                break;
        }
        return yearLabel + deptLabel;
    }

    public static Picasso getPicasso(Context context) {
        // Returns Picasso's shared instance rather than building a new one on each call.
        return Picasso.with(context);
    }

    /**
     * Writes the size of the default display, in pixels, into size.
     */
    public static void getScreenSize(Context context, Point size) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 3 dp at density 1.75 is 5.25 and gives 5, and 16 dp
        // at density 2.625 gives 42.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Copies assets/fonts/roboto_regular.ttf into the app's files folder (once), for the pages
     * that wrapHtml builds.
     */
    public static void copyFontToStorage(Context context) {
        File file = new File(context.getFilesDir(), "roboto_regular.ttf");
        // The copy happens only once per install. Later calls, including the first in a new
        // process, only set fontFile, which is static and does not survive the process.
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open("fonts/roboto_regular.ttf");
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Returning here leaves fontFile unset, so wrapHtml then builds pages with no font
                // file.
                return;
            }
        }
        fontFile = file;
    }

    /**
     * Wraps an HTML fragment in a page whose text uses the font copied by copyFontToStorage.
     */
    public static String wrapHtml(String content) {
        // Uri.fromFile gives a file URI for the copied font. content is inserted as it is, so it
        // has to be valid HTML already.
        String fontUrl = fontFile != null ? Uri.fromFile(fontFile).toString() : "";
        return "<html><head><style type=\"text/css\">"
                + "@font-face { font-family: 'Roboto'; src: url('" + fontUrl + "'); } "
                + "body { font-family: 'Roboto'; }"
                + "</style></head><body>" + content + "</body></html>";
    }

    /**
     * The file path of a picked image: the media store's DATA column, or the uri's own path when
     * the uri is not one of the media store's.
     */
    public static String getPathFromUri(Uri uri, Context context) {
        // The uri's own path is the fallback when the query gives no cursor, no row or a null
        // value.
        String path = uri.getPath();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the result has no
                // DATA column.
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (data != null) {
                    path = data;
                }
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Decodes the image in file, sub-sampled by a power of two as far as it stays at least
     * reqWidth x reqHeight. Returns null when the file can't be decoded.
     */
    public static Bitmap decodeScaledBitmap(File file, int reqWidth, int reqHeight) {
        if (file == null) return null; // Profile decodes before it checks the saved photo
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and decodes no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        // For example, a 4000 x 3000 image with a request of 1000 x 750: sample 2 leaves 2000 x
        // 1500 and sample 4 leaves 1000 x 750, both still large enough, while sample 8 would give
        // 500 wide, so 4 is used.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Saves bitmap as a JPEG in the CollegePortal folder of external storage. Returns null when it
     * can't be written.
     */
    public static File saveBitmapToFile(Bitmap bitmap) {
        // mkdirs does nothing when the folder already exists.
        File dir = new File(Environment.getExternalStorageDirectory() + "/CollegePortal");
        dir.mkdirs();
        // The name comes from the current time in milliseconds.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail JPEG allows, at the largest file size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
