/*
 * Posted to a UI handler when a catalog cannot be opened directly, this runnable sends the user to
 * the login or authorization screen. The choice depends on billing support, on whether login
 * details were typed, and on configuration flags. On every path it then stops the activity's
 * spinner.
 */
package com.velrotor.reader.model.network;

import android.util.Log;
import android.widget.Toast;

import com.velrotor.reader.AuthActivity;
import com.velrotor.reader.LoginActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.lang.ref.SoftReference;

/**
 * Starts AuthActivity or LoginActivity depending on the built configuration
 * 
 */
public final class StartAuthenticationActivity implements Runnable {
	private static final String TAG = StartAuthenticationActivity.class.toString();
	private final Provisional provisional;
	/**
	 * A cleared reference means the activity is gone, and run then does nothing at all.
	 */
	private final SoftReference<AbstractServerActivity> activitySoftReference;
	private final String message;
	private final boolean billingSupported;


	public StartAuthenticationActivity(AbstractServerActivity activity, Provisional provisional, String message, boolean billingSupported) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.provisional = provisional;
		this.message = message;
		this.billingSupported = billingSupported;
	}
	
	@Override
	public void run() {
		final AbstractServerActivity activity = activitySoftReference.get();
		if (activity != null) {
			// Missing billing support takes priority: the user gets a billing toast and the plain
			// login screen, and the message toast is not shown.
			if  (!billingSupported){
				showBillingNotSupported(activity);
				Log.i(TAG, activity.getString(R.string.log_info_showing_login));
				LoginActivity.startLoginActivity(activity, provisional);
			}
			else if ((LoginActivity.loginInformationTyped(activity.getApplicationContext()) || activity.getResources().getBoolean(R.bool.go_directly_to_login_activity_ignore_empty)) && activity.getResources().getBoolean(R.bool.go_directly_to_login_activity)) {
				// This branch requires the go_directly_to_login_activity flag. It also requires
				// typed login details or the ignore_empty flag. For example, with the flag on,
				// nothing typed and ignore_empty off, control falls through to AuthActivity.
				Log.i(TAG, activity.getString(R.string.log_info_showing_login));
				showMessageToast(activity);
				LoginActivity.startLoginActivityWithError(activity, provisional);
			} else {
				Log.i(TAG, activity.getString(R.string.log_info_showing_auth));
				showMessageToast(activity);
				AuthActivity.startAuthActivity(activity, provisional);
			}
			activity.setSpinnerState(false);
		}
	}

	private void showBillingNotSupported(AbstractServerActivity activity) {
		Toast toast = Toast.makeText(activity, R.string.market_in_app_billing_not_supported, Toast.LENGTH_LONG);
		toast.show();
	}

	private void showMessageToast(AbstractServerActivity activity) {
		// A null or empty message, such as the "" passed after a parsing error, shows no toast.
		if (message != null && message.length() > 0) {
			Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
