// Stand-in for Google Play Billing 4.x (com.android.billingclient:billing), which cannot be had
// here. A plain store that answers unpaid: it connects, lists the product "version_plus" with a
// price, holds no purchase, and a purchase flow ends unpaid (USER_CANCELED). Only a test's own call
// to setStandInPurchasesForTest puts a purchase in it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> heldPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook of the stand-in: the purchases the store holds from now on. */
    public static void setStandInPurchasesForTest(List<Purchase> purchases) {
        synchronized (heldPurchases) {
            heldPurchases.clear();
            heldPurchases.addAll(purchases);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK at once on the caller's thread; Play Billing binds to the Play Store service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Ignores skuType and returns every held purchase; Play Billing returns only purchases of the
     * requested type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!ready) {
            responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), new ArrayList<>());
            return;
        }
        List<Purchase> copy;
        synchronized (heldPurchases) {
            copy = new ArrayList<>(heldPurchases);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), copy);
    }

    /**
     * Answers at once from one fixed entry, version_plus at $1.99; Play Billing asks the store.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
            return;
        }
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if ("version_plus".equals(sku) && SkuType.INAPP.equals(params.getSkuType())) {
                try {
                    list.add(new SkuDetails("{\"productId\":\"version_plus\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
    }

    /** The flow starts (OK); it then ends unpaid, as when the user leaves it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        if (params.getSkuDetails() == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product");
        }
        // Always reports USER_CANCELED with no purchases, posted to the main looper; Play Billing
        // reports what the user chose on its purchase screen.
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, ""));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing here; in Play Billing, build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
