/*
 * Handles the end of a batch consume by walking purchases and results side by side. For each
 * successful consume it starts a new thread that reports the purchase through purchaseResponse
 * with the shared subscription. It then hides the wait screen and cleans up without waiting for
 * those threads.
 */
package com.velrotor.reader.billing;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.List;

/**
 * Called when several purchases are consumed at once; reports every consumed purchase to the server, like
 * ConsumeFinishedListener does for one.
 */
public class MultiConsumeFinishedListener extends BillingListener implements IabHelper.OnConsumeMultiFinishedListener {
	private static String TAG = MultiConsumeFinishedListener.class.toString();

	/**
	 * The same subscription, and with it the same e-mail address, goes with every report of this
	 * batch.
	 */
	private ISubscription subscription;

	public MultiConsumeFinishedListener(AbstractServerActivity activity, IabHelper mHelper, String sku, ISubscription subscription) {
		super(activity, mHelper, sku);
		this.subscription = subscription;
	}

	@Override
	public void onConsumeMultiFinished(final List<Purchase> purchases, List<IabResult> results) {
		Log.d(TAG, "Consumption finished. Purchases: " + purchases + ", results: " + results);

		final Activity activity = activitySoftReference.get();
		// Purchases and results are matched by index, so results must have at least as many
		// entries as purchases.
		for (int i = 0; i < purchases.size(); i++) {
			final Purchase purchase = purchases.get(i);
			// A failed consume is skipped, and once the activity has been collected every report
			// is skipped.
			if (results.get(i).isSuccess() && activity != null) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				// Each purchase gets its own thread, so purchaseResponse runs off the thread that
				// delivered this callback.
				new Thread(new Runnable() {
					@Override
					public void run() {
						purchaseResponse(activity.getApplicationContext(), subscription, purchase);
					}
				}).start();
			}
		}
		// This runs right after the threads are started, not after they finish.
		setWaitScreen(false);
		cleanup();
		Log.d(TAG, "End consumption flow.");
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
