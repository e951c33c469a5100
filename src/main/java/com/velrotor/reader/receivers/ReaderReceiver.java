package com.velrotor.reader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.velrotor.reader.R;

/**
 * The main receiver that lets the app listen to different events like Google
 * Analytics.
 */
public class ReaderReceiver extends BroadcastReceiver {

    private static final String TAG = ReaderReceiver.class.toString();

    /**
     * The install referrer action, handed on to the Google Analytics receiver.
     */
    private static final String GOOGLE_ANALYTICS_ACTION = "com.velrotor.reader.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent originalIntent) {
        // Stays null for unknown actions. Those are logged and then ignored.
        BroadcastReceiver receiver = null;
        String action = originalIntent.getAction();
        if (GOOGLE_ANALYTICS_ACTION.equals(action)) {
            receiver = new AnalyticsReceiver();
        } else if (AutoDownloadReceiver.AUTO_DOWNLOAD.equals(action)) {
            // The no-arg constructor is used so that dispatching schedules no extra alarm.
            receiver = new AutoDownloadReceiver();
        }
        Log.d(TAG, context.getString(R.string.log_debug_starting_receiver, receiver, action));
        if (receiver != null) {
            // The same context and intent are passed on unchanged.
            receiver.onReceive(context, originalIntent);
        }
    }
}
