/*
 * Opens and hosts the full RSS list screen. Static start methods either launch the screen at once
 * or first run a server access check on a worker thread. That check builds a URL from stored
 * credentials and device details, fetches and parses the reply, and shows a toast when access is
 * refused. It then starts the screen when the parse reports no error and re-enables the tapped
 * view through the caller's handler. While shown, the activity keeps the current RSSListItem,
 * which the list fragment reads and replaces through the callback methods, and it forwards
 * category clicks and list refreshes to that fragment.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velrotor.reader.fragments.FullRSSListFragment;
import com.velrotor.reader.fragments.RSSListFragmentCallBack;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.model.content.parsers.AuthenticateParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.AnalyticsUtilities;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;

import java.io.IOException;
import java.io.InputStream;

public class FullRSSListActivity extends AbstractServerActivity implements
		RSSListFragmentCallBack {

	/**
	 * Tag for the debug log lines written by the static network helpers.
	 */
	private static final String TAG = FullRSSListActivity.class.toString();

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The item may be absent from the intent, leaving the field null until the fragment or a
		// returned result sets it.
		rssListItem = (RSSListItem) getIntent().getSerializableExtra(
				"com.velrotor.reader.fragments.rss_list_item");

		setContentView(R.layout.full_rss_list_layout);

		AnalyticsUtilities.setupTracker(getApplicationContext());

		// The compat action bar is set up only when the inflated layout contains its view;
		// otherwise it is removed.
		if (findViewById(R.id.actionbar_compat) != null) {
			Compatibility.get().setupActionBar(this,
					getString(R.string.action_bar_full_rss));
		}
		else {
			Compatibility.get().removeActionBar(this);
		}
		ActivityUtility.addIndeterminateProgress(this);
		// The progress indicator starts visible and stays so until setSpinnerState(false) is
		// called.
		ActivityUtility.setProgressBarVisibility(this, true);
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.menu_full_rss);
		if (menuItem != null) {
			// This screen's own menu entry is disabled so it cannot be reopened from itself; the
			// method returns true whatever the superclass returned.
			menuItem.setEnabled(false);
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureID,
			MenuItem item) {
		boolean result = super.onMenuItemSelected(featureID, item);
		// Home goes to the main activity only when the superclass did not consume the item, yet
		// every item is reported as handled.
		if (result == false) {
			switch (item.getItemId()) {
			case android.R.id.home:
				ActivityUtility.startMainActivity(this, null);
				break;
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see com.velrotor.reader.utilities.AbstractServerActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10011:
			// Only request code 10011 with RESULT_OK replaces the current item with the one in the
			// result's extra; other codes and cancelled results keep the old item.
			if (Activity.RESULT_OK == resultCode) {
				rssListItem = (FullRSS) data
						.getSerializableExtra("com.velrotor.reader.fragments.rss_list_item");
			}
			break;
		}
	}

	@Override
	public void setSpinnerState(boolean enable) {
		ActivityUtility.setProgressBarVisibility(this, enable);
	}

	/**
	 * Item currently shown by the list, shared with the fragment through getRSSListItem and
	 * setRSSListItem.
	 */
	private RSSListItem rssListItem;

	public void onCategoryButtonClick(View v) {
		// Called from a layout click handler; the fragment must be present under
		// full_rss_list_fragment or the call fails on a null reference.
		FullRSSListFragment fragment = (FullRSSListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.full_rss_list_fragment);
		fragment.onCategoryButtonClick(v);
	}

	@Override
	public void networkError() {
		Toast.makeText(this, R.string.error_loading_full_rss, Toast.LENGTH_LONG).show();
	}

	@Override
	public void setRSSListItem(RSSListItem item) {
		this.rssListItem = item;
	}

	@Override
	public RSSListItem getRSSListItem() {
		return rssListItem;
	}

	@Override
	public void updateShownItem(RSSListItem item) {
		// Unlike setRSSListItem, this also makes the fragment reload its list so it shows the new
		// item.
		this.rssListItem = item;
		FullRSSListFragment fragment = (FullRSSListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.full_rss_list_fragment);
		fragment.updateList();
	}

	public static void startFullRSSActivity(Activity activity) {
		// Opens the list at once with no URL, no view to re-enable and no access check.
		startFullRSSActivity(activity, null, null, false);
	}

	/**
	 * Opens the full RSS list, optionally checking access on the server first.
	 *
	 * @param activity The origin activity.
	 * @param view View to re-enable afterwards, may be null.
	 * @param url Optional URL passed to the list.
	 * @param hasParent Whether access should be checked before opening.
	 */
	public static void startFullRSSActivity(final Activity activity, final View view, final String url, boolean hasParent) {
		// With hasParent true the check runs asynchronously and this method returns before the
		// screen opens; otherwise the screen starts at once, and the view is re-enabled only when
		// the caller is an AbstractServerActivity, which supplies the handler.
		if (hasParent) {
			checkFullRSSAccessAndOpen(activity, url, null, view);
		}
		else {
			startActivity(activity, url);
			if (activity instanceof AbstractServerActivity) {
				enableView((AbstractServerActivity) activity, view);
			}
		}
	}

	public static void startFullRSSActivity(final AbstractServerActivity activity, final View view, RSSListItem listItem) {
		// Here a boolean resource, not the caller, decides whether the access check runs.
		if (activity.getApplicationContext().getResources().getBoolean(R.bool.should_check_fullrss_access)) {
			checkFullRSSAccessAndOpen(activity, null, listItem, view);
		}
		else {
			startActivityWithRSSItem(activity, null, listItem);
			enableView(activity, view);
		}
	}

	private static void enableView(final AbstractServerActivity activity, final View view) {
		if (view != null) {
			// Posting to the activity's handler runs setEnabled on that handler's thread, which
			// matters because this is also called from the worker thread in
			// checkFullRSSAccessAndOpen; a null view is a no-op.
			activity.getHandler().post(new Runnable() {

				@Override
				public void run() {
					view.setEnabled(true);
				}
			});
		}
	}

	private static void checkFullRSSAccessAndOpen(final Activity activity, final String url, final RSSListItem listItem, final View view) {
		// Network work runs on a new plain thread so the caller's thread is not blocked; no
		// reference to the thread is kept.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// If activity is an AbstractServerActivity a toast can be shown on a failed authentication.

				AbstractServerActivity dialogActivity = null;
				if (activity instanceof AbstractServerActivity) {
					dialogActivity = (AbstractServerActivity) activity;
				}

				boolean startFullRSS = false;

				try {

					Context context = activity.getApplicationContext();

					String authenticationUrl = createAuthenticateURL(activity, context);

					// An empty URL skips the request and counts as access granted.
					if (StringHelper.isStringNonEmpty(authenticationUrl)) {
						// Fetch the response.
						InputStream inputStream = loadInputStream(context, authenticationUrl);

						// parse the response.
						AuthenticateParser authenticateParser = loadAuthenticateParser(context, inputStream);

						if (dialogActivity != null) {
							showFullRSSMessage(dialogActivity, authenticateParser);
						}

						// in case of no error, the authentication succeeded.
						startFullRSS = authenticateParser.getError() == null;
					}
					else {
						// No authentication URL, treat as access granted.
						startFullRSS = true;
					}
				}
				catch (IOException e) {
				}

				// An IOException from fetching or parsing leaves startFullRSS false, so the screen
				// is not opened, yet the view below is still re-enabled.
				if (startFullRSS) {
					// The private three-argument overload sends the item when there is one,
					// otherwise only the URL.
					startFullRSSActivity(activity, url, listItem);
				}

				if (dialogActivity != null) {
					enableView(dialogActivity, view);
				}
			}
		});
		t.start();
	}

	private static void showFullRSSMessage(AbstractServerActivity dialogActivity, AuthenticateParser authenticateParser) {
		String message;
		// The server message is used unless it equals the empty string, in which case the
		// limited-content text from resources is used.
		if (!"".equals(authenticateParser.getMessage())) {
			message = authenticateParser.getMessage();
		}
		else {
			Context context = dialogActivity.getApplicationContext();
			Resources res = context.getResources();
			message = res.getString(R.string.limited_rss_content);
		}
		// The toast appears only for the exact error text "No access!"; any other error still
		// stops the screen from opening, but without a message. run() is called directly, so it
		// executes on the caller's thread, which is the worker thread here.
		if ("No access!".equals(authenticateParser.getError())) {
			Runnable toastNoAccess = new UIHelper.DisplayToast(dialogActivity, message, Toast.LENGTH_SHORT);
			toastNoAccess.run();
		}
	}

	private static AuthenticateParser loadAuthenticateParser(Context context, InputStream inputStream) throws IOException {
		AuthenticateParser authenticateParser;
		try {
			// The parser reads the stream in its constructor; a failure is logged in debug builds
			// and then rethrown to the caller.
			authenticateParser = new AuthenticateParser(inputStream);
		}
		catch (IOException e) {
			if (context.getResources().getBoolean(R.bool.debug)) {
				// Log the unformatted template so credentials are not written to the log.
				Log.d(TAG, context.getString(R.string.log_debug_url, context.getString(R.string.url_rss_authenticate)));
			}
			throw e;
		}
		return authenticateParser;
	}

	private static InputStream loadInputStream(Context context, String authenticationUrl) throws IOException {
		InputStream inputStream;
		try {
			inputStream = URLHelper.getInputStream(authenticationUrl);
		}
		catch (IOException e) {
			if (context.getResources().getBoolean(R.bool.debug)) {
				// Log the unformatted template so credentials are not written to the log.
				Log.d(TAG, context.getString(R.string.log_debug_url, context.getString(R.string.url_rss_authenticate)));
			}
			throw e;
		}
		return inputStream;
	}

	private static String createAuthenticateURL(Activity activity, Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
		// Missing credentials default to the empty string.
		String email = prefs.getString("user_email", "");
		String password = prefs.getString("user_password", "");

		SharedPreferences readerPrefs = context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
		// A missing unique id stays null, which String.format writes as the text "null".
		String udid = readerPrefs.getString("preference_unique_id", null);
		String os_version = Build.VERSION.RELEASE;
		String deviceFormat = Screen.getScreenSize(context.getResources()).getName();

		String authUrl = context.getString(R.string.url_rss_authenticate);
		String devicePlatform = context.getString(R.string.android);   // Hardcoded to Android.

		// The resource template receives six values in this order: email, password, unique id, OS
		// release, screen size name, platform. Only email and password are URI-encoded; for
		// example, a space and an @ in the email become %20 and %40.
		String authenticationUrl = String.format(authUrl, Uri.encode(email), Uri.encode(password), udid, os_version, deviceFormat, devicePlatform);
		return authenticationUrl;
	}

	private static void startFullRSSActivity(final Activity activity, String url, final RSSListItem listItem) {
		if (listItem != null) {
			startActivityWithRSSItem(activity, url, listItem);
		}
		else {
			startActivity(activity, url);
		}
	}

	private static void startActivity(final Activity activity, String url) {
		startActivityWithRSSItem(activity, url, null);
	}

	private static void startActivityWithRSSItem(final Activity activity, String url, final RSSListItem listItem) {
		// With CLEAR_TOP and SINGLE_TOP, an existing FullRSSListActivity in the task has the
		// activities above it closed and receives this intent instead of a new instance being
		// created.
		Intent startProvisionalsIntent = new Intent(activity, FullRSSListActivity.class);
		// Clear top on fullRss.
		startProvisionalsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Null values are left out entirely, so the receiver finds those extras missing.
		if (listItem != null) {
			startProvisionalsIntent.putExtra("com.velrotor.reader.fragments.rss_list_item", listItem);
		}
		if (url != null) {
			startProvisionalsIntent.putExtra("com.velrotor.reader.url", url);
		}
		activity.startActivity(startProvisionalsIntent);
	}

	public static void start(Activity activity,
			Intent data) {
		// The data intent is not read; this opens the list the same way as the one-argument start
		// method.
		startFullRSSActivity(activity);
	}

}
