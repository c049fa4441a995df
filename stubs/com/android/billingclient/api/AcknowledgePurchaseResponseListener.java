// Stand-in for Google Play Billing 4.x: answer of acknowledgePurchase (see BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
