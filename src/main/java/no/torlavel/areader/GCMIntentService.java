/*
 * Turns push-messaging callbacks into app behaviour. Each incoming message becomes a status-bar
 * notification that opens the splash screen with the message text. Registration and unregistration
 * report the registration id to a server by opening a URL built from a string resource. The base
 * class invokes these callbacks, and they share no state.
 */
package no.torlavel.areader;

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

		super("174101819812");
		
	}

	@Override
	protected void onError(Context context, String errorId) {
		
		Log.d("GCMBaseIntentService", "GCM intent service error : " + errorId);
		
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		
		Log.d("GCMBaseIntentService", "GCM did receive message");
		
        // getString yields null when the message carries no "message" extra, so the notification
        // text can be null.
        String message = data.getExtras().getString("message");
        
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra("com.velrotor.reader.push_notification_message", message);
        intent.putExtra("com.velrotor.reader.is_started_from_notification", true);
        // An existing splash screen at the top is reused, and it receives this intent instead of a
        // new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        // A time-based request code keeps each message's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT cannot overwrite an earlier one's extras. The long is truncated to
        // int.
        int pendingIntentRequestCode = (int) System.currentTimeMillis();
        PendingIntent pending = PendingIntent.getActivity(context, pendingIntentRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = Compatibility.get().createNotification(context, R.drawable.icon, context.getString(R.string.notification_headline), message, System.currentTimeMillis(), pending);
        
        // The fixed id 1 makes each new message replace the previous notification.
        manager.notify(1, notification);
        
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		String url = String.format(context.getString(R.string.url_notification_push_register), registrationId);
		
		InputStream is = null;
		
		// The response body is never read; opening the stream is what sends the request.
		try {
			
			is = URLHelper.getInputStream(url);
			
			if (is == null) {
				return;
			}
			
		}
		catch (IOException e) {
			// A failure is only logged and is not retried.
			Log.d("GCMBaseIntentService", context.getString(R.string.log_debug_url, url));
		}
		finally {
			
			if (is != null) {
				
				try {
					is.close();
				}
				catch (IOException e) {
					Log.w("GCMBaseIntentService", getString(R.string.log_debug_io_exception_caught));
				}
			}
		}
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
		// Mirrors onRegistered, with the unregister URL template.
		String url = String.format(context.getString(R.string.url_notification_push_unregister), registrationId);
		
		InputStream is = null;
		
		try {
			
			is = URLHelper.getInputStream(url);
			
			if (is == null) {
				return;
			}
			
		}
		catch (IOException e) {
			Log.d("GCMBaseIntentService", context.getString(R.string.log_debug_url, url));
		}
		finally {
			
			if (is != null) {
				
				try {
					is.close();
				}
				catch (IOException e) {
					Log.w("GCMBaseIntentService", getString(R.string.log_debug_io_exception_caught));
				}
			}
		}
		
	}

}
