package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.velrotor.reader.model.Bitmaps;

/**
 * This class contains information about the size of the reader. This contains data about the display of
 * the device, to determine what data to download for a high resolution phone and low resolution tablet.
 * 
 */
public final class Screen {

    private static final String TAG = Screen.class.toString();

    private Screen() {
        // Hide constructor for static class
    }

    public static boolean isBigScreen(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        int screenLayout = configuration.screenLayout;
        // The mask isolates the size bits of screenLayout from the other layout flags.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines what resolution to use based on the screen size.
     */
    public static Bitmaps getImageID(Resources resources) {
        // Large and extra-large screens get the large thumbnail. All other sizes get the normal
        // one.
        return isBigScreen(resources) ? Bitmaps.LARGE_THUMBNAIL_PAGE : Bitmaps.THUMBNAIL_PAGE;
    }

    /**
     * Returns the size of the screen in inches
     * 
     * @param dm The {@link DisplayMetrics} for the current activity
     */
    public static double getScreenSizeInInches(DisplayMetrics dm) {
        double x, y, sizeInInches;
        if (isInLandscape(dm)) {
            x = dm.widthPixels / (double) dm.xdpi;
            y = dm.heightPixels / (double) dm.ydpi;
        } else {
            x = dm.heightPixels / (double) dm.xdpi;
            y = dm.widthPixels / (double) dm.ydpi;
        }
        // The diagonal is found with Pythagoras. Example: 1080x1920 px at 480 dpi gives 2.25 and 4
        // inches, and sqrt(5.0625 + 16) is about 4.59 inches.
        sizeInInches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        return sizeInInches;
    }

    /**
     * Determines the type of the screen to use for images based on overall screen size.
     * 
     * @param res the resources from which to get the configuration
     * @return a {@link ScreenTypes} value indicating which screen type to use
     */
    public static ScreenTypes getScreenSize(Resources res) {
        ScreenTypes mScreenType;
        // Only LARGE_SCREEN or SMALL_SCREEN is ever returned. MEDIUM_SCREEN is never chosen here.
        if (isBigScreen(res)) {
            mScreenType = ScreenTypes.LARGE_SCREEN;
        } else {
            mScreenType = ScreenTypes.SMALL_SCREEN;
        }
        return mScreenType;
    }

    /**
     * @return tablet if it is a large screen, otherwise phone.
     */
    public static DeviceTypes getScreenDeviceType(Resources res) {
        DeviceTypes mDeviceType;
        if (isBigScreen(res)) {
            mDeviceType = DeviceTypes.TABLET;
        } else {
            mDeviceType = DeviceTypes.PHONE;
        }
        return mDeviceType;
    }

    public static void printScreenSize(Resources resources) {
        Configuration mConfiguration = resources.getConfiguration(); // Check screen size
        int mScreenSize = mConfiguration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; // Get the size of the screen
        switch (mScreenSize) {
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            Log.d(TAG, "Screen size is: Normal");
            break;
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            Log.d(TAG, "Screen size is: Small");
            break;
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            Log.d(TAG, "Screen size is: Large");
            break;
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            Log.d(TAG, "Screen size is: Extra-Large");
            break;
        default:
            Log.d(TAG, "Screen size is: Undefined");
        }
    }

    public static boolean isInLandscape(DisplayMetrics dm) {
        // A square display counts as portrait.
        return dm.widthPixels > dm.heightPixels;
    }

    /**
     * Calculate the actual size for this display density of a base px
     * 
     * @param context The context used to get the display metrics
     * @param basicSize The basic size needed for calculations.
     * @return The corrected size based on the display density
     */
    public static int calculateDensitySize(Context context, int basicSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // 160 dpi is the baseline density. Example: at 480 dpi, a basic size of 10 becomes 30. The
        // fractional part is truncated.
        return (int) (density / 160f * basicSize);
    }

    /**
     * Used as a shorthand for choosing between different sizes of image files. {@link ScreenTypes#LARGE_SCREEN} is
     * intended to be used only for devices with very large resolution, such as tablets.
     * {@link ScreenTypes#SMALL_SCREEN} is used for phones and other lower-resolution devices.
     * 
     */
    public static enum ScreenTypes {
        LARGE_SCREEN(1, "high"), MEDIUM_SCREEN(2, "medium"), SMALL_SCREEN(3, "small");

        private final int type;
        private final String name;

        private ScreenTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Used as shorthand for determining the type of client device
     * {@link DeviceTypes#TABLET} is used for any type of tabletlike device
     * {@link DeviceTypes#PHONE} is used for mobile phones or other smalldevices
     */
    public static enum DeviceTypes {
        PHONE(1, "phone"), TABLET(2, "tablet");

        private final int type;
        private final String name;

        private DeviceTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }
}
