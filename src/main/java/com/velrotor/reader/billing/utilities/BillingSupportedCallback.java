/*
 * Receives whether in-app billing setup succeeded, as reported by CheckBillingSupported.
 */
package com.velrotor.reader.billing.utilities;

public interface BillingSupportedCallback {
    public void setBillingSupported(boolean billingSupported);
}
