/*
 * Stand-in for the receiver of Google's Analytics SDK for Android v1 (libGoogleAnalytics.jar), which no registry
 * serves: there is no analytics service, so the install referrer it is handed is only logged.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AnalyticsReceiver extends BroadcastReceiver {

    private static final String TAG = AnalyticsReceiver.class.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Install referrer: " + intent.getStringExtra("referrer"));
    }
}
