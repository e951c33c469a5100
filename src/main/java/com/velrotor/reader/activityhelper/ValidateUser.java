/*
 * Checks the stored login against the server. It reads email, password and subscription number
 * from private preferences, URL-encodes them into a validation request, and reads the JSON reply's
 * access_granted flag plus an optional reason and message. Any denial wipes the stored
 * credentials, and a network or parse failure counts as a denial. The outcome goes back through
 * the activity's handler, which re-enables the callback, reports the result and shows a toast.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateUser implements Runnable {

	private static final String TAG = Authenticate.class.toString();

	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private final SoftReference<ToggleInterface> toggleSoftReference;

	public ValidateUser(AbstractServerActivity activity, ToggleInterface toggleInterface) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.toggleSoftReference = new SoftReference<ToggleInterface>(toggleInterface);
		
	}

	@Override
	public void run() {
		final AbstractServerActivity activity = activitySoftReference.get();
		final ToggleInterface toggleInterface = toggleSoftReference.get();
		// Both references must still resolve; otherwise the check is skipped entirely and the
		// callback is never told a result.
		if (activity != null && toggleInterface != null) {
			// Collects the text for the final toast: the server message on a parsed reply, or a
			// localized network or login error when an exception interrupts the request.
			final StringBuilder userMessage = new StringBuilder();
			final Context context = activity.getApplicationContext();
			// Starts false, so any exception before the flag is read counts as a denial.
			boolean accessGrantedResponse = false;
			String reason = null;
			String message = null;
			try {
				final String customer = StringHelper.getCustomerPrefix(context);
				final SharedPreferences customerPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
				final String email = customerPreferences.getString("user_email", "");
				final String password = customerPreferences.getString("user_password", "");
				final String subscriptionsNumber = customerPreferences.getString("user_subscription_number", "");
				final String url = context.getString(R.string.url_validate_user, customer, Uri.encode(email), Uri.encode(password), Uri.encode(subscriptionsNumber), context.getString(R.string.android));
				final InputStream is = URLHelper.getInputStream(url);
				final JSONObject result = new JSONObject(StreamHandling.getContent(is));
				accessGrantedResponse = result.getBoolean("access_granted");
				reason = getString(context, result, "reason");
				message = getString(context, result, "message");
				if (message != null) {
					userMessage.append(message);
				}
			} catch (final IOException e) {
				Log.w(TAG, context.getString(R.string.log_error_reading_data), e);
				userMessage.append(context.getString(R.string.no_network));
			} catch (final JSONException e) {
				Log.e(TAG, context.getString(R.string.log_error_parsing_json), e);
				userMessage.append(context.getString(R.string.error_logging_in));
			}
			// A denial clears all three stored credential values, so a later check reads empty
			// values unless they are stored again.
			if (accessGrantedResponse) {
				Log.d(TAG, context.getString(R.string.log_debug_user_granted, message, reason));
			} else {
				Log.d(TAG, context.getString(R.string.log_debug_user_denied, message, reason));
				final SharedPreferences.Editor editor = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
				editor.putString("user_email", "");
				editor.putString("user_password", "");
				editor.putString("user_subscription_number", "");
				editor.commit();
			}
			// Copied into a final local because the anonymous Runnable below can only capture
			// final variables.
			final boolean accessGranted = accessGrantedResponse;
			activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					toggleInterface.toggleInterfaceEnabled(true);
					toggleInterface.toggleResult(accessGranted);
					final String loginSuccessMessage = context.getResources().getString(R.string.login_successfull);
					// An empty success string suppresses the success toast. In that case, or on a
					// denial, the collected message is shown only if it is non-empty.
					if (accessGranted && loginSuccessMessage.length() > 0) {
						Toast.makeText(context, loginSuccessMessage, Toast.LENGTH_SHORT).show();
					} else if (userMessage.length() > 0) {
						Toast.makeText(context, userMessage.toString(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Reads a string field from the reply, logging and returning null when the key is absent
	 * instead of failing the whole response.
	 */
	private String getString(Context context, JSONObject result, String stringIdentifier) {
		String value;
		try {
			value = result.getString(stringIdentifier);
		} catch (JSONException e) {
			Log.d(TAG, context.getString(R.string.log_debug_invalid_json_identifier, stringIdentifier));
			value = null;
		}
		return value;
	}
}
