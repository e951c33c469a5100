package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.velrotor.reader.R;

import java.lang.ref.SoftReference;

public final  class UIHelper {

    private static final String TAG =  UIHelper.class.toString();

    private UIHelper() {
    }

    /**
     * Height to width ratio of a catalog thumbnail.
     *
     * @param resources The resources holding the thumbnail dimensions
     * @return The thumbnail height divided by its width
     */
    public static float calculateThumbHWRatio(final  Resources resources) {

        // Both values are converted to float first so the ratio keeps its fraction; integer
        // division would yield only whole numbers.
        float h = (float) resources.getInteger(R.integer.default_catalog_thumb_height);
        float w = (float)resources.getInteger(R.integer.default_catalog_thumb_width);

        return h/w;

    }

    /**
     * The reciprocal of calculateThumbHWRatio; a 300 wide by 400 high thumbnail gives 0.75.
     */
    public static float calculateThumbWHRatio(final  Resources resources) {

        float w = (float) resources.getInteger(R.integer.default_catalog_thumb_width);
        float h = (float)resources.getInteger(R.integer.default_catalog_thumb_height);

        return w/h;

    }

    /**
     * Calculate density depending on display size
     *
     * @param context The context
     * @param size    The original size
     * @return The size multiplied screen density
     */
    @Deprecated
    public static int calculateDensitySize(final Context context, final int size) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is Android's baseline density. At 320 dpi the density is 2.0, so size 10 becomes
        // 20; the cast truncates, so 1.5 times 5 gives 7.
        float density = metrics.densityDpi / 160f;
        return (int) (size * density);
    }


    /**
     * Display a toast to the screen from another thread than the UI thread.
     */
    public static class DisplayToast implements Runnable {

        private final SoftReference<Activity> activitySoftReference;
        private final String message;
        private final int duration;

        /**
         * Constructor, sets the activity, the message and the duration
         *
         * @param activity
         * @param message
         * @param duration
         */
        public DisplayToast(final Activity activity, final String message, final int duration) {
            // A soft reference lets a pending toast avoid keeping the activity alive; if it has
            // been cleared, run does nothing.
            activitySoftReference = new SoftReference<Activity>(activity);
            this.message = message;
            this.duration = duration;
        }

        @Override
        public void run() {
            final Activity activity = activitySoftReference.get();
            if (activity != null) {
                // A Toast must be shown on the UI thread, while this run may execute on any
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, duration).show();
                    }
                });
            }
        }
    }



}
