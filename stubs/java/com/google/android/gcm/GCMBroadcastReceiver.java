/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, gcm.jar), which no registry serves: the receiver
 * the manifest declares for GCM's RECEIVE and REGISTRATION intents; it hands each to <application id>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unlike gcm.jar's receiver, this one never calls setResult(RESULT_OK) after the
        // hand-over.
        GCMBaseIntentService.runIntentInService(context, intent);
    }
}
