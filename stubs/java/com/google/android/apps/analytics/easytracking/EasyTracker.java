/*
 * Stand-in for EasyTracker (com.google.android.apps.analytics.easytracking), the companion of Google's Analytics
 * SDK for Android v1, which no registry serves: only the members the app calls. There is no analytics service,
 * so each call is only logged.
 */
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = EasyTracker.class.toString();

    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getTracker() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        Log.d(TAG, "setContext " + context);
    }

    public void trackActivityStart(Activity activity) {
        Log.d(TAG, "trackActivityStart " + activity);
    }

    public void trackActivityStop(Activity activity) {
        Log.d(TAG, "trackActivityStop " + activity);
    }

    public void setCustomerVar(int index, String name, String value, int scope) {
        Log.d(TAG, "setCustomerVar " + index + " " + name + "=" + value + " (scope " + scope + ")");
    }

    public void startNewSession() {
        Log.d(TAG, "startNewSession");
    }

    public void stopSession() {
        Log.d(TAG, "stopSession");
    }

    public void trackPageView(String url) {
        Log.d(TAG, "trackPageView " + url);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "trackEvent " + category + " / " + action + " / " + label + " / " + value);
    }
}
