/*
 * Handles the result of an inventory query. For each product id, it takes the owned purchase and
 * keeps it if it is in the purchased state for that id. The kept purchases are consumed together
 * through one MultiConsumeFinishedListener built at construction. With nothing to consume, it
 * disposes the helper right away; on a query failure it only complains.
 */
package com.velrotor.reader.billing;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.util.ArrayList;
import java.util.List;

public class QueryInventoryListener extends BillingListener implements IabHelper.QueryInventoryFinishedListener {
	private static String TAG = QueryInventoryListener.class.toString();

	private List<String> productIds;
	private MultiConsumeFinishedListener multiConsumeFinishedListener;

	public QueryInventoryListener(AbstractServerActivity activity, IabHelper mHelper, List<String> productIds, ISubscription subscription) {
		// No single sku applies here, so verification passes each product id explicitly.
		super(activity, mHelper, null);
		this.productIds = productIds;
		multiConsumeFinishedListener = new MultiConsumeFinishedListener(activity, mHelper, null, subscription);
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query inventory finished.");

		if (result.isFailure()) {
			complain("Failed to query inventory: " + result);
			return;
		}

		Log.d(TAG, "Query inventory was successful.");

		List<Purchase> purchases = new ArrayList<Purchase>();
		Purchase currentPurchase;
		for (String stockKeepingUnit : productIds) {
			currentPurchase = inventory.getPurchase(stockKeepingUnit);
			// A product with no purchase gives null, which verification rejects, so unowned ids
			// are simply skipped.
			if(verifyDeveloperPayload(currentPurchase, stockKeepingUnit)) {
				purchases.add(currentPurchase);
			}
		}
		if(purchases.size()>0) {
			mHelper.consumeAsync(purchases, multiConsumeFinishedListener);
		} else {
			cleanup();
		}

		setWaitScreen(false);
		Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
