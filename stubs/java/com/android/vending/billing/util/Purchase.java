/*
 * Stand-in for Purchase of Google Play's in-app billing helper (com.android.vending.billing.util), which no
 * registry serves: an owned product. The stand-in makes one only when a test asks for it
 * (IabHelper.addOwnedPurchaseForTest).
 */
package com.android.vending.billing.util;

public class Purchase {

    private final String orderId;
    private final String sku;
    private final int purchaseState;
    private final long purchaseTime;
    private final String developerPayload;

    Purchase(String orderId, String sku, int purchaseState, long purchaseTime, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * @return 0 purchased, 1 canceled, 2 refunded
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
