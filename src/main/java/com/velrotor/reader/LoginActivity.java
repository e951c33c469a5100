/*
 * Hosts the login screen and passes work between its fragments and the rest of the app. Interface
 * state lives in showingSpinner, which toggleInterfaceEnabled sets and applies through the handler
 * and which is saved across recreation; dialog buttons and setSpinnerState both route through it.
 * Purchase callbacks and email updates go to fragments that implement the subscription password
 * callback, and activity results reach them before the superclass. Static helpers start the
 * screen, and loginInformationTyped reports whether any login field is stored.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment.AlertDialog2Activity;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.NetworksUtility;

import java.util.List;

public class LoginActivity extends AbstractServerActivity implements
		ToggleInterface, AlertDialog2Activity, SubscriptionPasswordDialogCallback {

	private static final String TAG = LoginActivity.class.toString();
	private boolean showingSpinner = false;

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.login_layout);

		if (getResources().getBoolean(R.bool.actionbar_login)) {
			setupActionBar();
		}
		else {
			Compatibility.get().removeActionBar(this);
		}

		if (savedInstanceState != null){
			// Only the indicator visibility is restored here; showingSpinner keeps its false
			// default until toggleInterfaceEnabled runs.
			setProgressBarIndeterminateVisibility(savedInstanceState.getBoolean("com.velrotor.reader.showing_spinner", false));
		}
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A fragment gets the first chance at the result; the superclass sees it only when no
		// fragment claims it.
		if (requestPurchase(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the dialog reappears each time the screen returns while
		// offline.
		if (!NetworksUtility.isNetworkAvailable(getApplicationContext())) {
			AlertDialogFragment alertDialog = AlertDialogFragment.newInstance("NO_NETWORK_DIALOG", R.string.error, R.string.no_network, R.string.ok);
			alertDialog.show(getSupportFragmentManager(), "NO_NETWORK_DIALOG");
		}
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("com.velrotor.reader.showing_spinner", showingSpinner);
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuItem loginMenu = menu.findItem(R.id.menu_login);
		if (loginMenu != null) {
			// This screen's own login entry is disabled; the superclass result is returned
			// unchanged.
			loginMenu.setEnabled(false);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem item) {
		boolean result = super.onMenuItemSelected(featureId, item);
		if (result == false) {
			// Home and kiosk are handled here only if the superclass did not handle them; any
			// other item is reported as unhandled.
			result = true;
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				ActivityUtility.startMainActivity(this, null);
			} else if (itemId == R.id.menu_kiosk) {
				Intent intent = KioskActivity.getKioskActivityIntent(this, null, false);
				// These two flags reuse an existing kiosk activity in the task instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			else {
				result = false;
			}
		}
		return result;
	}

	private void setupActionBar() {
		// Set correct title to the actionbar.
		Compatibility.get().setupActionBar(this, getString(R.string.action_bar_login));
		ActivityUtility.addIndeterminateProgress(this);
		// Passing true goes through toggleInterfaceEnabled(true), which enables the fragments and
		// hides the progress indicators.
		setSpinnerState(true);
	}

	@Override
	public void setSpinnerState(boolean enable) {
		// enable means the interface is usable: true hides the spinner and false shows it.
		toggleInterfaceEnabled(enable);
	}

	@Override
	public void updateEmail(String email) {
		List<Fragment> fragments = getFragments();
		// Every matching fragment receives the email.
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback dialogCallback = (SubscriptionPasswordDialogCallback) fragment;
				dialogCallback.updateEmail(email);
			}
		}
	}

	@Override
	public boolean requestPurchase() {
		List<Fragment> fragments = getFragments();
		// Only the first matching fragment answers; the result is false when none is attached.
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback dialogCallback = (SubscriptionPasswordDialogCallback) fragment;
				return dialogCallback.requestPurchase();
			}
		}
		return false;
	}

	@Override
	public boolean requestPurchase(int requestCode, int resultCode, Intent returnData) {
		List<Fragment> fragments = getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof SubscriptionPasswordDialogCallback) {
				SubscriptionPasswordDialogCallback dialogCallback = (SubscriptionPasswordDialogCallback) fragment;
				return dialogCallback.requestPurchase(requestCode, resultCode, returnData);
			}
		}
		return false;
	}

	@Override
	public void doPositiveClick(String tag) {
		// Either dialog button simply re-enables the interface.
		toggleInterfaceEnabled(true);
	}

	@Override
	public void doNegativeClick(String tag) {
		toggleInterfaceEnabled(true);
	}

	@Override
	public void toggleInterfaceEnabled(final boolean hasAccess) {
		// The field is set before the task is posted, so onSaveInstanceState saves the new value
		// even if it runs first.
		showingSpinner = !hasAccess;
		// Fragment and view updates are posted to the activity's handler instead of running in the
		// caller's thread.
		getHandler().post(new Runnable() {

			@Override
			public void run() {
				List<Fragment> fragments = getFragments();
				for (Fragment fragment : fragments) {
					if (fragment instanceof Activity2Fragment) {
						Activity2Fragment mCallback = (Activity2Fragment) fragment;
						mCallback.toggleInterfaceEnabled(hasAccess);
					}
				}
				setProgressBarIndeterminateVisibility(showingSpinner);
				// The layout must contain login_progress; the bar is made INVISIBLE, not GONE, so
				// it keeps its space.
				ProgressBar progressBar = (ProgressBar) LoginActivity.this.findViewById(R.id.login_progress);

				if (showingSpinner) {
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void toggleResult(boolean hasAccess) {
		// Not used here.
	}

	public static boolean loginInformationTyped(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"user_preferences", Context.MODE_PRIVATE);
		String mail = prefs.getString("user_email", null);
		String password = prefs.getString("user_password",
				null);
		String subscription = prefs.getString(
				"user_subscription_number", null);
		String alternative = prefs.getString(
				"user_alternative_input", null);

		// True when at least one of the four stored fields is non-empty; for example, only a
		// subscription number "123" gives true, while all missing or empty gives false.
		return (((mail != null) && !"".equals(mail))
				|| ((password != null) && !"".equals(password))
				|| ((subscription != null) && !"".equals(subscription)) || ((alternative != null) && !""
				.equals(alternative)));
	}

	/**
	 * This method starts login activity with provisional.
	 *
	 * @param activity
	 *            The origin activity.
	 * @param provisional
	 *            The provisional that will be transmitted to the action
	 *            performed by this intent.
	 */
	public static void startLoginActivity(Activity activity, Provisional provisional) {
		Intent libraryIntent = new Intent(activity, LoginActivity.class);
		// The provisional is sent under the key catalog_id_key.
		libraryIntent.putExtra("catalog_id_key", provisional);
		activity.startActivity(libraryIntent);
	}

	/**
	 * This method starts login activity with provisional and error.
	 *
	 * @param activity
	 *            The origin activity.
	 * @param provisional
	 *            The provisional that will be transmitted to the action
	 *            performed by this intent.
	 */
	public static void startLoginActivityWithError(Activity activity, Provisional provisional) {
		Intent libraryIntent = new Intent(activity, LoginActivity.class);
		libraryIntent.putExtra("catalog_id_key", provisional);
		// Same as startLoginActivity, but also adds error_login_key set to false.
		libraryIntent.putExtra("error_login_key", false);
		activity.startActivity(libraryIntent);
	}

	public static void startLoginActivity(Activity activity) {
		// Starts the screen with no extras.
		Intent libraryIntent = new Intent(activity, LoginActivity.class);
		activity.startActivity(libraryIntent);
	}

}
