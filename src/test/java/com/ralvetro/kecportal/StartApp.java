/*
 * Launches the app from Splash and keeps building each activity it starts from the queued intent,
 * until 3 seconds pass with no new screen. It then draws the last screen into a bitmap, saves that
 * as a PNG named after the activity, and prints the activity's name, title and visible texts.
 */
package com.ralvetro.kecportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (not a test; run with -Dtest=StartApp): starts the app from its launcher,
 * Splash, under Robolectric against the portal stand-in, follows the screens it opens, then prints the
 * screen reached (its title and visible texts) and writes a screenshot of it to target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PortalHarness {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        // Each newly opened screen resets the quiet timer, so the loop ends only after 3000 ms in
        // which nothing was launched.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 3000; ) {
            waitFor("the app", () -> true);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Building from the intent itself passes on its extras, such as openAlerts, to the
                // new screen.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The file is named after the final activity, so each run overwrites that screen's earlier
        // screenshot.
        File out = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Texts: " + screenText(screen));
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
