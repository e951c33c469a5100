/*
 * Picks one implementation of a set of platform-dependent operations when the class is loaded and
 * hands it out through get(), so callers write Compatibility.get().someMethod(...) without
 * checking the API level themselves. The implementations form one inheritance chain:
 * UnsupportedVersion supplies defaults, and each APIVersionN subclass overrides only what differs
 * on that level, inheriting everything else from the levels below. The static initializer reads
 * the level with getApiVersion() and tests thresholds from highest to lowest, so the first match
 * is the most specific subclass. getApiVersion and getVersionCode are static helpers that work
 * without the instance.
 */
package com.velrotor.reader.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.velrotor.reader.R;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of specific behavior in different Android 
 * versions.
 * 
 * Different implementations will be used depending on the device.
 */
@SuppressWarnings("deprecation")
public abstract class Compatibility{

    /**
     * Class.toString() yields "class " followed by the full class name, and that is the tag every
     * log line here carries.
     */
    private static final String TAG = Compatibility.class.toString();
    /**
     * Assigned once in the static block below and never reassigned, so every caller of get()
     * shares the same object for the life of the process.
     */
    private static Compatibility INSTANCE;
    
    static {
        // Thresholds are tested from highest to lowest so the first hit is the closest level at or
        // below the device's. Example: API 15 fails the 18, 17 and 16 tests, passes
        // ICE_CREAM_SANDWICH (14) and gets APIVersion14, which also carries every override from 13
        // down to 7.
        int API_VERSION = getApiVersion();
        if (API_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            INSTANCE = new APIVersion18();
        } else if (API_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            INSTANCE = new APIVersion17();
        } else if (API_VERSION >= Build.VERSION_CODES.JELLY_BEAN) {
            INSTANCE = new APIVersion16();
        } else if (API_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            INSTANCE = new APIVersion14();
        } else if (API_VERSION >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            INSTANCE = new APIVersion13();
        } else if (API_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
            INSTANCE = new APIVersion11();
        } else if (API_VERSION >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            INSTANCE = new APIVersion10();
        } else if (API_VERSION >= Build.VERSION_CODES.GINGERBREAD) {
            INSTANCE = new APIVersion9();
        } else if (API_VERSION >= Build.VERSION_CODES.FROYO) {
            INSTANCE = new APIVersion8();
        } else if (API_VERSION >= Build.VERSION_CODES.ECLAIR_MR1) {
            // ECLAIR_MR1 is API 7, the lowest supported level; anything below it, including the
            // fallback of 3 from getApiVersion, lands in UnsupportedVersion.
            INSTANCE = new APIVersion7();
        } else {
            // Unsupported API version
            INSTANCE = new UnsupportedVersion();
        }
        // No subclass overrides toString, so this logs the default Object form, which names the
        // chosen subclass.
        Log.d(TAG, "Instance " + INSTANCE);
    }
    
    /**
     * Gets the api version.
     * 
     * @return the api version
     */
    public static int getApiVersion() {
        // Fallback used when reflection fails; 3 is below every threshold in the static block, so
        // a failed lookup selects UnsupportedVersion.
        int apiVersion = 3;
        try {
            // SDK_INT is a static field, so getInt takes a null receiver. Any Throwable, such as a
            // missing field or an access error, is swallowed and the default is kept.
            apiVersion = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
        } catch (Throwable e) {
            // Ignore
        }
        return apiVersion;
    }
    
    /**
     * Returns the versionCode from the installed package info, or 0 when the package manager
     * cannot find this package, in which case the error is logged with a string from resources.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, context.getString(R.string.log_error_package_manager), e);
        }
        return versionCode;
    }
    
    /**
     * A private constructor means only classes nested in this file can extend Compatibility, so
     * INSTANCE is always one of the subclasses below.
     */
    private Compatibility() {
        
    }

    /**
     * Every branch of the static block assigns INSTANCE, so this is never null once the class has
     * loaded.
     */
    public static Compatibility get() {
        return INSTANCE;
    }
    
    /**
     * Implementations return the display width in pixels (the x value); UnsupportedVersion returns
     * 0.
     */
    public abstract int getDisplaySize(Display display);
    
    public abstract File getApplicationStoragePath(Context context);

    public abstract boolean hasLowMemory(Context context);
    
    public abstract void setPreferQualityOverSpeed(BitmapFactory.Options options);
    
    /**
     * API 7 and 8 fold the cause's message into the text; API 9 and later chain the cause itself.
     */
    public abstract IOException createIOException(String message, Throwable t);

    public abstract String getBuildSerial();
    
    public abstract boolean useDateSlider();
    
    public abstract void setupActionBar(Activity activity, String name);
    
    public abstract void setupActionBar(Activity activity, String name, boolean userUpButton);
    
    public abstract void removeActionBar(Activity activity);
    
    public abstract void showHideActionBar(Activity activity, boolean showHide);
    
    public abstract boolean isActionBarShowing(Activity activity);
    
    public abstract boolean supportOnCascade();
    
    public abstract boolean supportBitmapRegionDecoder();
    
    public abstract boolean supportSearchManager();
    
    public abstract void pauseWebView(WebView webView);

    public abstract void resumeWebView(WebView webView);
    
    public abstract void setDisplayZoomControls(WebView webView, boolean enable);
    
    /**
     * API 7 to 10 use execute(); API 11 and later run the task on THREAD_POOL_EXECUTOR.
     */
    public abstract <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... params);
    
    public abstract void setLayerType(View view, int layerType, Paint paint);
    
    public abstract void setLayerType(View view, int layerType);
    
    public abstract int getLayerType(View view);
    
    public abstract void setViewBackgroundDrawable(View view, Drawable background);
    
    public abstract Notification createNotification(Context context, int icon, String contentTitle, String contentText, long when, PendingIntent pendingIntent);
    
    public abstract String getResourceURL(Context context, String resourceName);
    
    public abstract int getMatchParent();
    
    public abstract void rotateView(View view, float from, float to);
    
    public abstract void disableMenuButton(MenuItem menuItem);
    
    public abstract void invalidateOptionsMenu(Activity activity);
    
    /**
     * Both byte counts are free or total blocks times block size, computed in long arithmetic.
     */
    public abstract long getFreeBytes(StatFs statFs);
    
    public abstract long getTotalBytes(StatFs statFs);

    public abstract boolean isHardwareAccelerated(Canvas canvas);

    /**
     * Root of the chain and the fallback for any method a higher level does not override. Queries
     * return neutral values (false, 0, null or true), UI calls are no-ops, and operations with no
     * usable result throw UnsupportedOperationException. Because each APIVersion class extends
     * this, removeActionBar, for instance, stays a no-op until APIVersion11 overrides it.
     */
    private static class UnsupportedVersion extends Compatibility {

        private static final String UNSUPPORTED_ERROR = "This Android version isn't supported";

        @Override
        public int getDisplaySize(Display display) {
            return 0;
        }
        
        @Override
        public File getApplicationStoragePath(Context context) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public boolean hasLowMemory(Context context) {
            // Unknown platforms are treated as memory-constrained.
            return true;
        }
        
        @Override
        public void setPreferQualityOverSpeed(BitmapFactory.Options options) {
            // Ignore setting
        }

        @Override
        public IOException createIOException(String message, Throwable t) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public String getBuildSerial() {
            return null;
        }

        @Override
        public boolean useDateSlider() {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public void setupActionBar(Activity activity, String name) {
            
        }

        @Override
        public void setupActionBar(Activity activity, String name, boolean userUpButton) {

        }
        
        @Override
        public void removeActionBar(Activity activity) {
            
        }
        
        @Override
        public void showHideActionBar(Activity activity, boolean showHide) {
            
        }
        
        @Override
        public boolean isActionBarShowing(Activity activity) {
            // Reports the bar as showing, since nothing here can hide it.
            return true;
        }

        @Override
        public boolean supportOnCascade() {
            return false;
        }

        @Override
        public boolean supportBitmapRegionDecoder() {
            return false;
        }
        
        @Override
        public boolean supportSearchManager() {
            return false;
        }
        
        @Override
        public void pauseWebView(WebView webView) {
            // Just ignore
        }

        @Override
        public void resumeWebView(WebView webView) {
            // Just ignore
        }

        @Override
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public void setDisplayZoomControls(WebView webView, boolean enable) {
            // Just ignore
        }

        @Override
        public void setLayerType(View view, int layerType, Paint paint) {
            // Just ignore
        }
        
        @Override
        public void setLayerType(View view, int layerType) {
            
        }
        
        @Override
        public int getLayerType(View view) {
            return 0;
        }

        @Override
        public void setViewBackgroundDrawable(View view, Drawable background) {
            // None
        }

        @Override
        public int getMatchParent() {
            return LayoutParams.MATCH_PARENT;
        }

        @Override
        public Notification createNotification(Context context, int icon, String contentTitle, String contentText, long when, PendingIntent pendingIntent) {
            throw new UnsupportedOperationException(UNSUPPORTED_ERROR);
        }

        @Override
        public String getResourceURL(Context context, String resourceName) {
            // Formats the pre-Honeycomb resource string with resourceName as its argument;
            // APIVersion11 switches to a different string resource.
            return context.getString(R.string.android_res_pre_honeycomb, resourceName);
        }

        @Override
        public void rotateView(View view, float from, float to) {
            // None
        }

        @Override
        public void disableMenuButton(MenuItem menuItem) {
            // None
        }

        @Override
        public long getFreeBytes(StatFs statFs) {
            return 0L;
        }

        @Override
        public long getTotalBytes(StatFs statFs) {
            return 0L;
        }

        @Override
        public boolean isHardwareAccelerated(Canvas canvas) {
            return false;
        }

        @Override
        public void invalidateOptionsMenu(Activity activity) {
            // None
        }

    }
    
    /**
     * First supported level: it replaces the throwing stubs with working versions that use the
     * older APIs, and the action-bar methods delegate to the pre-Honeycomb helpers in
     * ActivityUtility.
     */
    private static class APIVersion7 extends UnsupportedVersion {

        @Override
        public int getMatchParent() {
            return LayoutParams.MATCH_PARENT;
        }
        
        @Override
        @SuppressWarnings({ "deprecation" })
        public Notification createNotification(Context context, int icon, String contentTitle, String contentText, long when, PendingIntent pendingIntent) {
            // The deprecated constructor takes contentText as the ticker text; setLatestEventInfo
            // then fills the title, text and click intent of the expanded entry.
            Notification notification = new Notification(icon, contentText, when);
            notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            return notification;
        }
        
        @Override
        public boolean useDateSlider() {
            return true;
        }
        
        @Override
        public IOException createIOException(String message, Throwable t) {
            // Only the cause's message is kept, appended to the text; its stack trace is not
            // attached. Example: "read failed" with a cause whose message is "EOF" gives "read
            // failed. Exception caught EOF". t must be non-null because its message is read.
            return new IOException(message + ". Exception caught " + t.getMessage());
        }
        
        @Override
        public void setupActionBar(Activity activity, String name) {
            ActivityUtility.setupPreHoneyCombActionBar(activity, name, false);
        }
        
        @Override
        public void setupActionBar(Activity activity, String name, boolean userUpButton) {
            ActivityUtility.setupPreHoneyCombActionBar(activity, name, userUpButton);
        }
        
        @Override
        public void showHideActionBar(Activity activity, boolean showHide) {
            ActivityUtility.setPreHoneyCompbBarVisibility(activity, showHide);
        }

        @Override
        public boolean isActionBarShowing(Activity activity) {
            return ActivityUtility.isActionBarVisiblePreHoneyComb(activity);
        }
        
        @Override
        public void pauseWebView(WebView webView) {
            webView.pauseTimers();
        }

        @Override
        public void resumeWebView(WebView webView) {
            webView.resumeTimers();
        }
        
        @Override
        public File getApplicationStoragePath(Context context) {
            // Builds the path from the shared external storage root plus "/Android/data/"; the
            // directory is not created or checked here.
            return new File(Environment.getExternalStorageDirectory()+"/Android/data/");
        }

        @Override
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... task_params) {
            task.execute(task_params);
        }

        @Override
        public void setViewBackgroundDrawable(View view, Drawable background) {
            view.setBackgroundDrawable(background);
        }
        
        /**
         * Tolerates a null item; on this level the item is only disabled, while APIVersion11 also
         * hides it.
         */
        @Override
        public void disableMenuButton(MenuItem menuItem) {
            if (menuItem != null) {
                menuItem.setEnabled(false);
            }
        }
        
        @Override
        public int getDisplaySize(Display display) {
            // Only the width is returned, read through the deprecated Display getters that exist
            // on API 7.
            Point size = new Point();
            size.x = display.getWidth();
            size.y = display.getHeight();
            return size.x;
        }

        @Override
        public boolean hasLowMemory(Context context) {
            // maxMemory() is the heap limit in bytes and is compared directly with the integer
            // resources, so they must be in the same unit. Low memory means either a big screen
            // with a limit at or under small_heap, or any screen with a limit strictly under
            // very_small_heap.
            long mb_max = Runtime.getRuntime().maxMemory();
            boolean isBigPhone = Screen.isBigScreen(context.getResources());
            return ( (isBigPhone  && (mb_max <= context.getResources().getInteger(R.integer.small_heap))) || (mb_max < context.getResources().getInteger(R.integer.very_small_heap)) );
        }

        @Override
        public long getFreeBytes(StatFs statFs) {
            // Both ints are widened before multiplying so the product cannot overflow int:
            // 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum of
            // 2,147,483,647.
            return ((long) statFs.getFreeBlocks()) * ((long) statFs.getBlockSize());
        }

        @Override
        public long getTotalBytes(StatFs statFs) {
            return ((long) statFs.getBlockCount()) * ((long) statFs.getBlockSize());
        }

    }
    
    /**
     * Adds the app-specific external files directory and turns cascade support on; all other
     * behaviour is inherited from APIVersion7.
     */
    private static class APIVersion8 extends APIVersion7 {
        
        @Override
        public int getMatchParent() {
            return LayoutParams.MATCH_PARENT;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.FROYO) // Api 8
        public File getApplicationStoragePath(Context context) {
            // Context.getExternalFilesDir(null) returns the app's own external files root and can
            // return null when shared storage is not available, so callers must handle null.
            return context.getExternalFilesDir(null);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Api 14
        public boolean supportOnCascade() {
            return true;
        }
        
    }
    
    private static class APIVersion9 extends APIVersion8 {
        
        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD) // Api 9
        public IOException createIOException(String message, Throwable t) {
            // Keeps the cause attached as a chained exception, so its stack trace survives.
            return new IOException(message, t);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD) // Api 9
        public String getBuildSerial() {
            return Build.SERIAL;
        }
        
    }
    
    private static class APIVersion10 extends APIVersion9 {
        
        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) // Api 10
        public void setPreferQualityOverSpeed(BitmapFactory.Options options) {
            // Asks the decoder to favour image quality over decode speed for bitmaps decoded with
            // these options.
            options.inPreferQualityOverSpeed = true;
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) // Api 10
        public boolean supportBitmapRegionDecoder() {
            return true;
        }
        
    }
    
    /**
     * From Honeycomb on, the action-bar methods switch to the post-Honeycomb helpers, the date
     * slider is turned off, and tasks, notifications, layers and menus use the newer View,
     * Activity and Notification APIs.
     */
    private static class APIVersion11 extends APIVersion10 {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void setupActionBar(Activity activity, String name) {
            ActivityUtility.setupActionBarPreIceCreamSandwich(activity, name, false);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void setupActionBar(Activity activity, String name, boolean userUpButton) {
            ActivityUtility.setupActionBarPreIceCreamSandwich(activity, name, userUpButton);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void removeActionBar(Activity activity) {
            ActivityUtility.removeActionBar(activity);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void showHideActionBar(Activity activity, boolean showHide) {
            ActivityUtility.setPostHoneyCombBarVisibility(activity, showHide);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public boolean isActionBarShowing(Activity activity) {
            return ActivityUtility.isActionBarVisiblePostHoneyComb(activity);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public boolean useDateSlider() {
            return false;
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void pauseWebView(WebView webView) {
            // Pauses this WebView first, then super calls pauseTimers(), which pauses the timers
            // shared by all WebViews in the process; resumeWebView mirrors this order.
            webView.onPause();
            super.pauseWebView(webView);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void resumeWebView(WebView webView) {
            webView.onResume();
            super.resumeWebView(webView);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void setDisplayZoomControls(WebView webView, boolean enable) {
            // Controls whether the on-screen zoom buttons are drawn.
            webView.getSettings().setDisplayZoomControls(enable);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public <Params, Progress, Result> void startTask(AsyncTask<Params, Progress, Result> task, Params... task_params) {
            // THREAD_POOL_EXECUTOR lets several tasks run in parallel instead of queuing them on
            // the default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task_params);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void setLayerType(View view, int layerType, Paint paint) {
            view.setLayerType(layerType, paint);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public boolean supportSearchManager() {
            return true;
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        @SuppressWarnings("deprecation")
        public Notification createNotification(Context context, int icon, String contentTitle, String contentText, long when, PendingIntent pendingIntent) {
            // getNotification() is the builder's finishing call on this level; APIVersion16
            // replaces it with build().
            return new Notification.Builder(context)
            .setWhen(when)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setSmallIcon(icon)
            .getNotification();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public String getResourceURL(Context context, String resourceName) {
            return context.getString(R.string.android_res, resourceName);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void rotateView(View view, float from, float to) {
            // The view is set straight to the from angle, in degrees; the to argument is not used
            // on this level.
            view.setRotation(from);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public boolean isHardwareAccelerated(Canvas canvas) {
            return canvas.isHardwareAccelerated();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void invalidateOptionsMenu(Activity activity) {
            // Invalidates the menu, then opens and immediately closes it; APIVersion17 keeps only
            // the invalidate call.
            activity.invalidateOptionsMenu();
            activity.openOptionsMenu();
            activity.closeOptionsMenu();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void setLayerType(View view, int layerType) {
            // Passing a null Paint means the layer is composited with default settings.
            view.setLayerType(layerType, null);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public int getLayerType(View view) {
            return view.getLayerType();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB) // Api 11
        public void disableMenuButton(MenuItem menuItem) {
            // Null-safe; from this level the item is both disabled and hidden.
            if (menuItem != null) {
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            }
        }
        
    }
    
    private static class APIVersion13 extends APIVersion11 {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) // Api 13
        @SuppressWarnings("deprecation")
        public int getDisplaySize(Display display) {
            // getSize fills the Point with the display size in pixels, and only the x (width)
            // value is returned.
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }
        
    }
    
    /**
     * Moves both action-bar setups to the ActivityUtility helpers used from Ice Cream Sandwich on;
     * everything else is inherited.
     */
    private static class APIVersion14 extends APIVersion13 {
        
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Api 14
        public void setupActionBar(Activity activity, String name) {
            ActivityUtility.setupActionBar(activity, name, false);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Api 14
        public void setupActionBar(Activity activity, String name, boolean userUpButton) {
            ActivityUtility.setupActionBar(activity, name, userUpButton);
        }
        
    }
    
    private static class APIVersion16 extends APIVersion14 {

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN) // Api 16
        public Notification createNotification(Context context, int icon, String contentTitle, String contentText, long when, PendingIntent pendingIntent) {
            // Same notification as the API 11 builder, finished with build().
            return new Notification.Builder(context)
            .setWhen(when)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setSmallIcon(icon)
            .build();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN) // Api 16
        public void setViewBackgroundDrawable(View view, Drawable background) {
            // setBackground takes over from the deprecated setBackgroundDrawable used by the lower
            // levels.
            view.setBackground(background);
        }
        
        /**
         * Applies the same rule as APIVersion7: a big screen with a heap limit at or under
         * small_heap, or any screen under very_small_heap.
         */
        @Override
        @SuppressWarnings("deprecation")
        public boolean hasLowMemory(Context context) {
            long mb_free = Runtime.getRuntime().maxMemory();
            boolean isBigPhone = Screen.isBigScreen(context.getResources());
            return ((isBigPhone && (mb_free <= context.getResources().getInteger(R.integer.small_heap))) || (mb_free < context.getResources().getInteger(R.integer.very_small_heap)));
        }
        
    }
    
    /**
     * Unlike the lower levels this class is public; its constructor just runs the inherited
     * constructor chain.
     */
    public static class APIVersion17 extends APIVersion16 {

        public APIVersion17() {
            super();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) // Api 17
        public void invalidateOptionsMenu(Activity activity) {
            // Only invalidates the menu, without the open-and-close pair used from API 11 to 16.
            activity.invalidateOptionsMenu();
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) // Api 17
        @SuppressWarnings("deprecation")
        public boolean hasLowMemory(Context context) {
            long mb_max = Runtime.getRuntime().maxMemory();
            boolean isBigPhone = Screen.isBigScreen(context.getResources());
            return ((isBigPhone && (mb_max <= context.getResources().getInteger(R.integer.small_heap))) || (mb_max < context.getResources().getInteger(R.integer.very_small_heap)));
        }
        
    }
    
    /**
     * Top of the chain: only the storage byte counts change, and everything else comes from the
     * lower levels.
     */
    public static class APIVersion18 extends APIVersion17 {

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) // Api 18
        @Override
        public long getFreeBytes(StatFs statFs) {
            // The Long getters return 64-bit counts and sizes, so no widening casts are needed
            // before multiplying.
            return (statFs.getFreeBlocksLong() * statFs.getBlockSizeLong());
        }

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) // Api 18
        @Override
        public long getTotalBytes(StatFs statFs) {
            return (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
        }
        
    }
    
}
