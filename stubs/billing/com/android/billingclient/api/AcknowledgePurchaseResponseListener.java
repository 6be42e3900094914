// Stand-in for the billing library: no store is behind it, so nothing is ever paid for.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
