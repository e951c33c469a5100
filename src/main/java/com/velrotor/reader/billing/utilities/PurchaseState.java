/*
 * Lists the purchase outcomes, each with a name equal to its constant, and turns integer codes
 * into them.
 */
package com.velrotor.reader.billing.utilities;

public enum PurchaseState {
    PURCHASED("PURCHASED"), CANCELED("CANCELED"), REFUNDED("REFUNDED");

    private String name;

    private PurchaseState(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The index follows declaration order: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED; any other
     * value, such as -1 or 3, falls back to CANCELED.
     */
    public static PurchaseState valueOf(int index) {
        PurchaseState[] values = PurchaseState.values();
        if (index >= 0 && index < values.length) {
            return values[index];
        }
        return CANCELED;
    }
}
