/*
 * Stand-in for Google's GCM client library (com.google.android.gcm, gcm.jar), which no registry serves: only the
 * members the app calls. There is no Google server: register() makes the registration id on the device, keeps it
 * for getRegistrationId() and hands it to <application id>.GCMIntentService as GCM's registration intent would, so
 * the app's own onRegistered() reports it to the publisher's server.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
        // Empty for static class
    }

    /**
     * Nothing to check: the stand-in needs no Google services framework on the device.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Nothing to check: the stand-in delivers its intents to the app's service directly.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * @return the registration id kept on the device, or "" when not registered
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a registration id on the device, keeps it and delivers it to the app's GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        setRegistrationId(context, registrationId);
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        GCMBaseIntentService.runIntentInService(context, intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
