/*
 * Billing callback for a single consumed purchase. On success, it reports the order to the server
 * on a new thread. Whatever the result, it then hides the spinner and disposes the helper.
 */
package com.velrotor.reader.billing;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class ConsumeFinishedListener extends BillingListener implements IabHelper.OnConsumeFinishedListener {
	private static String TAG = ConsumeFinishedListener.class.toString();

	private ISubscription subscription;

	public ConsumeFinishedListener(AbstractServerActivity activity, IabHelper mHelper, String sku, ISubscription subscription) {
		super(activity, mHelper, sku);
		this.subscription = subscription;
	}

	@Override
	public void onConsumeFinished(final Purchase purchase, IabResult result) {
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// A failed consumption is only logged above; no order update is sent.
		if (result.isSuccess()) {
			Log.d(TAG, "Consumption successful. Provisioning.");
			final Activity activity = activitySoftReference.get();
			if (activity != null) {
				// purchaseResponse makes blocking network calls, so it runs on a separate thread
				// with the application context rather than the activity.
				new Thread(new Runnable() {
					@Override
					public void run() {
						purchaseResponse(activity.getApplicationContext(), subscription, purchase);
					}
				}).start();
			}
		}
		setWaitScreen(false);
		cleanup();
		Log.d(TAG, "End consumption flow.");
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
