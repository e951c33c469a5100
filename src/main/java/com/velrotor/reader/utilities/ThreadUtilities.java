package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.R;

public final class ThreadUtilities {

    @SuppressWarnings("unused")
    private static final String TAG = ThreadUtilities.class.toString();

    private ThreadUtilities() {
        // Hide constructor for static class
    }

    /**
     * Sleeps the current thread
     * 
     * @param sleepTimeInMs The time to sleep for, in milliseconds
     */
    public static void sleep(Context context, String tag, int sleepTimeInMs) {
        final int sleepTime = sleepTimeInMs;
        try {
            // Thread.sleep clears the interrupt flag when it throws. After an interrupt, this
            // returns early and the caller cannot see that an interrupt happened.
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
            Log.w(tag, context.getString(R.string.log_thread_interrupted));
        }
    }

    /**
     * Sleeps the current thread
     * 
     * @param sleepTimeInMs The time to sleep for, in milliseconds
     */
    public static void sleep(Context context, String tag, boolean logging, int sleepTimeInMs) {
        final int sleepTime = sleepTimeInMs;
        try {
            // Same as the other overload, except that an interrupt is logged at debug level and
            // only when logging is true.
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) {
            if (logging) {
                Log.d(tag, context.getString(R.string.log_thread_interrupted));
            }
        }
    }
}
