/*
 * Sets up an IabHelper with the app's public key, tells the callback whether setup succeeded, and
 * on success queries inventory for the regular and provisional product IDs together. The activity
 * and callback are held through soft references, so the garbage collector may clear either one.
 * Each is read again when it is needed, and that step is skipped if it is gone. The inventory
 * query goes to a QueryInventoryListener, which gets the helper and the same ID list.
 */
package com.velrotor.reader.billing.utilities;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.QueryInventoryListener;
import com.velrotor.reader.utilities.AbstractServerActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckBillingSupported implements Runnable {

    private final SoftReference<AbstractServerActivity> activitySoftReference;
    private final SoftReference<BillingSupportedCallback> softReferenceCallBack;

    public CheckBillingSupported(AbstractServerActivity activity, BillingSupportedCallback callback) {
        activitySoftReference = new SoftReference<AbstractServerActivity>(activity);
        softReferenceCallBack = new SoftReference<BillingSupportedCallback>(callback);
    }

    @Override
    public void run() {
        // If the activity has already been collected, nothing runs and the callback is never told
        // anything.
        final AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            Context context = activity.getApplicationContext();
            final String[] productIDs1 = context.getResources().getStringArray(R.array.buy_product_ids);
            final String[] productIDs2 = context.getResources().getStringArray(R.array.buy_product_ids_provisional);
            // Regular IDs come first, then provisional ones; an ID present in both arrays appears
            // twice.
            final List<String> productIDs = new ArrayList<String>();
            Collections.addAll(productIDs, productIDs1);
            Collections.addAll(productIDs, productIDs2);
            final IabHelper helper = new IabHelper(context, context.getString(R.string.base64_encoded_public_key));
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    boolean billingSupported = result.isSuccess();
                    // The callback hears the result, failure included, before any inventory query
                    // starts.
                    setBillingSupported(billingSupported);
                    if (billingSupported) {
                        queryProductIds(productIDs);
                    }
                }

                private void queryProductIds(List<String> productIDs) {
                    // Read again because setup finishes asynchronously and the activity may have
                    // been collected in the meantime; an empty ID list also skips the query.
                    AbstractServerActivity activity = activitySoftReference.get();
                    if (activity != null && productIDs.size() > 0) {
                        // The true flag asks for item details for the listed IDs as well as owned
                        // items; the listener's last argument is null.
                        helper.queryInventoryAsync(true, productIDs, new QueryInventoryListener(activity, helper, productIDs, null));
                    }
                }
            });
        }
    }

    private void setBillingSupported(boolean billingSupported) {
        BillingSupportedCallback callback = softReferenceCallBack.get();
        if (callback != null) {
            callback.setBillingSupported(billingSupported);
        }
    }
}
