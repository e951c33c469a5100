/*
 * Shared base for the in-app billing callbacks, keeping a soft reference to the activity, the
 * billing helper and the current product id. Subclasses chain its steps: verify a purchase's state
 * and product, log the store's response code, and report the order to the server. The order report
 * then either starts the catalog download and opens the spread view, or looks the catalog up in
 * the database. UI work is skipped once the activity has been collected, and cleanup disposes the
 * helper.
 */
package com.velrotor.reader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.network.DownloadUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class BillingListener {

	/**
	 * Soft, so a pending billing callback does not keep a finished activity alive; every use
	 * re-reads it and checks for null.
	 */
	protected SoftReference<AbstractServerActivity> activitySoftReference;

	protected final IabHelper mHelper;
	/**
	 * Product id that the one-argument verification compares against and that logging falls back
	 * to; a subclass may pass null here.
	 */
	protected String sku;

	public BillingListener(AbstractServerActivity activity, IabHelper mHelper, String sku) {
		this.activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
		this.mHelper = mHelper;
		this.sku = sku;
	}

	public void setProductId(String productId) {
		sku = productId;
	}

	/**
	 * Compares against the listener's own sku, so it fails for any purchase of a product other
	 * than the one this listener was built or set for.
	 */
	boolean verifyDeveloperPayload(Purchase purchase) {
		return verifyDeveloperPayload(purchase, sku);
	}

	/**
	 * Verifies that the purchase is in the purchased state and belongs to the given product id.
	 */
	boolean verifyDeveloperPayload(Purchase purchase, String productId) {
		// A null purchase, a state other than PURCHASED, or a different sku all leave this false.
		// For example, a purchased item whose sku equals productId returns true. The payload is
		// only logged.
		boolean isVerified = false;
		if (purchase != null) {
			String payload = purchase.getDeveloperPayload();

			Log.d(getTag(), "Payload (" + payload + ") - Stock Keeping Unit (" + productId + ") vs. GA SKU Response (" + purchase.getSku() + ")");

			if((PurchaseState.valueOf(purchase.getPurchaseState()) == PurchaseState.PURCHASED && purchase.getSku().equals(productId))) {
				isVerified = true;
			}
		}
		return isVerified;
	}

	protected void logPurchaseResponse(Context context, IabResult result, Purchase purchase) {
		if (context != null && result != null) {
			String purchaseSku = purchase != null ? purchase.getSku() : sku;
			Log.i(getTag(), context.getString(R.string.log_info_request_purchase_response, purchaseSku, result.getResponse()));
			// Only the billing-unavailable code triggers a user dialog; unlisted codes produce
			// just the log line above.
			switch (result.getResponse()) {
			case IabHelper.BILLING_RESPONSE_RESULT_OK:
				Log.i(getTag(), context.getString(R.string.log_info_billing_purchase_response_ok));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
				Log.i(getTag(), context.getString(R.string.log_info_billing_purchase_response_cancelled));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
				Log.e(getTag(), context.getString(R.string.log_error_billing_error));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				Log.e(getTag(), context.getString(R.string.log_error_billing_item_unavailable));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				Log.e(getTag(), context.getString(R.string.log_error_billing_developer_error));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				Log.i(getTag(), context.getString(R.string.log_info_billing_unavailable));
				showDialog(R.string.buy_market_not_available_title, R.string.buy_market_not_available_message, "MARKET_NOT_AVAILABLE_DIALOG");
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				Log.i(getTag(), context.getString(R.string.log_info_billing_item_already_owned));
				break;
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				Log.i(getTag(), context.getString(R.string.log_info_billing_item_not_owned));
				break;
			}
		}
	}

	/**
	 * Requests to update the user accounts Orders section of the server with the purchase. On success the
	 * purchased catalog is downloaded and shown.
	 * 
	 * @param purchaseListedItem
	 *            the purchased item
	 */
	public boolean purchaseResponse(Context context, ISubscription subscription, Purchase purchaseListedItem) {
		// Without a subscription, the email stays empty and is sent as such.
		String email = "";
		if (subscription != null) {
			email = subscription.getEmail();
		}

		final SharedPreferences preferences = context.getSharedPreferences("reader_preferences",
				Context.MODE_PRIVATE);
		String uniqueID = preferences.getString("preference_unique_id", null);
		// Add order to orders section of server
		String orderID = purchaseListedItem.getOrderId();
		String sku = purchaseListedItem.getSku();
		PurchaseState state = PurchaseState.valueOf(purchaseListedItem.getPurchaseState());
		long timestamp = purchaseListedItem.getPurchaseTime();
		String payload = null;
		// The payload is URL-encoded because it is placed into the request URL; a null payload
		// stays null.
		if (purchaseListedItem.getDeveloperPayload() != null) {
			try {
				payload = URLEncoder.encode(purchaseListedItem.getDeveloperPayload(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException("Error with encoding", e);
			}
		}
		String updateURL = context.getString(R.string.url_update_order, orderID, sku, state.getName(), timestamp,
				payload, uniqueID, email);
		if (context.getResources().getBoolean(R.bool.debug)) {
			Log.d(getTag(), context.getString(R.string.log_debug_update_order_url, updateURL));

		}
		// Performs blocking network I/O, so callers invoke this off the main thread, as
		// ConsumeFinishedListener does.
		try {
			final InputStream is = URLHelper.getInputStream(updateURL);
			final JSONObject object = new JSONObject(StreamHandling.getContent(is));
			AbstractServerActivity activity = activitySoftReference.get();
			// The order counts as accepted only when the reply has no error key, does carry a
			// quantity key, and the activity still exists to show the catalog.
			if (activity != null && !object.has("error") && object.has("quantity")) {
				startDownloadCatalogAndShow(activity, purchaseListedItem.getDeveloperPayload());
			} else {
				// On rejection, the catalog is looked up in the background. The IOException thrown
				// next is caught just below, so failures end in a log entry rather than reaching
				// the caller.
				deleteCatalog(context, purchaseListedItem.getDeveloperPayload());
				throw new IOException("Error message '" + object.toString() + "'");
			}
		} catch (Exception e) {
			Log.e(getTag(), context.getString(R.string.log_error_handling_subscription, orderID, state, e));
		}
		// Returns false on every path; the outcome shows only through the download start or the
		// log.
		return false;
	}

	/**
	 * Decodes customer and catalog number from the payload and turns them into a Provisional. It
	 * then shows the spinner, starts the download service and opens the spread view with the
	 * FINISH action. Any exception is logged with its cause.
	 */
	private void startDownloadCatalogAndShow(final AbstractServerActivity activity, String payload) {
		try {
			Log.d(getTag(), activity.getString(R.string.log_debug_start_downloading));
			String customer = DownloadUtilities.getCustomer(payload);
			int catalog = DownloadUtilities.getCatalog(payload);
			Provisional provisional = Provisional.getProvisional(activity, customer, catalog);
			DisplayMetrics metrics = new DisplayMetrics();
			activity.setSpinnerState(true);
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			DownloadUtilities.startDownloadService(activity, provisional);
			Log.d(getTag(), activity.getString(R.string.log_debug_start_spread_activity));
			SpreadActivity.startSpreadViewActivity(activity, provisional, 1, ActivityUtility.ActivityAction.FINISH);
		} catch (Exception e) {
			Log.e(getTag(), activity.getString(R.string.log_error_observed, e.getCause()), e);
		}
	}

	/**
	 * Looks up the catalog named by the payload in the database on a background thread.
	 */
	private void deleteCatalog(final Context context, final String payload) {
		// Runs on its own thread, so the database access never blocks the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String customer = DownloadUtilities.getCustomer(payload);
				int catalog = DownloadUtilities.getCatalog(payload);
				DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
				databaseHelper.getCatalog(customer, catalog);
			}
		}).start();
	}

	/**
	 * Disposes the shared helper once a billing flow is over; a listener must not use the same
	 * helper afterwards.
	 */
	protected void cleanup() {
		mHelper.dispose();
	}

	/**
	 * Shows or hides the activity's spinner; a collected activity makes this a no-op.
	 */
	void setWaitScreen(boolean set) {
		AbstractServerActivity activity = activitySoftReference.get();
		if (activity != null) {
			activity.setSpinnerState(set);
		}
	}

	/**
	 * The tag names both the dialog instance and its fragment transaction. The dialog offers OK
	 * and a learn-more button with a warning icon.
	 */
	protected void showDialog(int titleId, int messageId, String tag) {
		AbstractServerActivity activity = activitySoftReference.get();
		if (activity != null) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(
					tag, titleId, messageId, false, android.R.drawable.stat_sys_warning, R.string.ok, R.string.buy_learn_more);
			dialog.show(activity.getSupportFragmentManager(), tag);
		}
	}

	/**
	 * Logs an error to logcat
	 */
	void complain(String message) {
		// Besides logging, the message is shown to the user in a dialog via alert.
		Log.e(getTag(), "**** Error: " + message);
		alert("Error: " + message);
	}

	void alert(final String message) {
		// The dialog is built inside a Runnable posted to the activity's handler, so alert can be
		// called from a billing or background thread.
		final Activity activity = activitySoftReference.get();
		if (activity != null) {
			((AbstractServerActivity) activity).getHandler().post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder bld = new AlertDialog.Builder(activity);
					bld.setMessage(message);
					bld.setNeutralButton("OK", null);
					Log.d(getTag(), "Showing alert dialog: " + message);
					bld.create().show();
				}
			});
		}
	}

	protected abstract String getTag();

}
