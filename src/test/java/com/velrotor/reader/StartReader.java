package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): runs the app from its launcher under Robolectric against the stand-in content server,
 * as Android would, and prints what each screen shows. On the first start it chooses the region named by
 * -Dreader.region (default North) when the app asks for one; the kiosk is drawn to target/kiosk.png.
 * Surefire runs it only when asked for by name.
 */
@Config(qualifiers = "w600dp-h960dp-mdpi")
public class StartReader extends ReaderTestCase {

    /**
     * Reads the region from -Dreader.region at run time, so a run for another region needs no code
     * change; it falls back to North.
     */
    @Test
    public void start() throws Exception {
        final KioskActivity kiosk = startAndChooseRegion(System.getProperty("reader.region", "North"));
        pass(2000);
        print(kiosk);
        // The count is read from the adapter, so it covers every edition, not only the rows the
        // list has drawn.
        for (int i = 0; i < editions(kiosk).getCount(); i++) {
            final Provisional edition = (Provisional) editions(kiosk).getItemAtPosition(i);
            System.out.println("  edition " + edition.getCatalog() + ": " + edition.getTitle(kiosk) + " (" + edition.getPublished() + ")");
        }
        draw(kiosk, new File("target/kiosk.png"));
    }

    /** Prints the title of the screen and the texts shown on it. */
    private static void print(final Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(final View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        // An AdapterView's children are only the rows it has drawn, so they are skipped; start
        // prints the editions from the adapter instead.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void draw(final Activity activity, final File file) throws Exception {
        final View view = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out. At mdpi one dp is one pixel, so w600dp-h960dp gives about 600 by 960 pixels.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + file);
    }
}
