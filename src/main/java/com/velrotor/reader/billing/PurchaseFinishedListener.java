/*
 * Handles the end of a purchase by first logging the response. A failed or unverified purchase
 * gets an error dialog and the spinner is hidden. Otherwise the purchase is consumed, and a new
 * ConsumeFinishedListener with the same helper, sku and subscription makes the order update follow
 * consumption.
 */
package com.velrotor.reader.billing;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

public class PurchaseFinishedListener extends BillingListener implements IabHelper.OnIabPurchaseFinishedListener {
	private static String TAG = PurchaseFinishedListener.class.toString();

	private ISubscription subscription;

	public PurchaseFinishedListener(AbstractServerActivity activity, IabHelper mHelper, String sku, ISubscription subscription) {
		super(activity, mHelper, sku);
		this.subscription = subscription;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase + ", message: " + result.getMessage());

		AbstractServerActivity activity = activitySoftReference.get();
		// If the activity has been collected, the result is dropped and the spinner is not
		// touched.
		if (activity != null) {
			logPurchaseResponse(activity.getApplicationContext(), result, purchase);
			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}
			// Verification compares against this listener's sku, so it must be set to the product
			// that was bought.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}
			Log.d(TAG, "Purchase successful - Stock Keeping Unit: " + purchase.getSku());

			mHelper.consumeAsync(purchase, new ConsumeFinishedListener(activity, mHelper, sku, subscription));
		}
	}
}
