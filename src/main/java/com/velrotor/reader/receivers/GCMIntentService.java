/*
 * Handles push messaging callbacks from the GCM base service. An incoming message becomes a status
 * notification whose tap opens SplashScreenActivity carrying the message text and a
 * started-from-notification flag. Registration and unregistration each call a server URL built
 * from a string resource with the device token inserted, opening and closing the stream without
 * reading it. Errors are only logged.
 */
package com.velrotor.reader.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.Compatibility;

import java.io.IOException;
import java.io.InputStream;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMBaseIntentService", "GCM intent service error : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("GCMBaseIntentService", "GCM did receive message");
        // Reads the text under the message key; getString returns null when that key is absent.
        String msg = intent.getExtras().getString("message");
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
        notificationIntent.putExtra("com.velrotor.reader.push_notification_message", msg);
        notificationIntent.putExtra("com.velrotor.reader.is_started_from_notification", true);
        // An instance of SplashScreenActivity already on top receives this intent instead of a new
        // one, and activities above an existing instance are cleared.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The low 32 bits of the current time give each notification's PendingIntent its own
        // request code, so FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        int iconId = R.drawable.icon;
        String notificationHeadline = context.getString(R.string.notification_headline);
        long when = System.currentTimeMillis();
        Notification notification = Compatibility.get().createNotification(context, iconId, notificationHeadline, msg,
                when, contentIntent);

        // A fixed id means each new message replaces the notification of the previous one.
        final int GCM_NOTIFCATION_ID = 1;
        notificationManager.notify(GCM_NOTIFCATION_ID, notification);
    }

    @Override
    protected void onRegistered(Context context, String deviceToken) {
        String urlTemplate = context.getString(R.string.url_notification_push_register);
        // The token fills the template's format specifier; the stream below only issues the
        // request and its body is never read.
        String urlString = String.format(urlTemplate, deviceToken);
        InputStream inputStream = null;
        try {
            inputStream = URLHelper.getInputStream(urlString);
            // A null stream leaves nothing to close, so the method returns.
            if (inputStream == null) {
                return;
            }
        } catch (IOException exception) {
            // The failure is only logged with the URL; no retry is made.
            Log.d("GCMBaseIntentService", context.getString(R.string.log_debug_url, urlString));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    Log.w("GCMBaseIntentService", getString(R.string.log_debug_io_exception_caught));
                }
            }
        }
    }

    @Override
    protected void onUnregistered(Context context, String deviceToken) {
        // Same request pattern as onRegistered, using the unregister URL template.
        String urlTemplate = context.getString(R.string.url_notification_push_unregister);
        String urlString = String.format(urlTemplate, deviceToken);
        InputStream inputStream = null;
        try {
            inputStream = URLHelper.getInputStream(urlString);
            if (inputStream == null) {
                return;
            }
        } catch (IOException exception) {
            Log.d("GCMBaseIntentService", context.getString(R.string.log_debug_url, urlString));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    Log.w("GCMBaseIntentService", getString(R.string.log_debug_io_exception_caught));
                }
            }
        }
    }
}
