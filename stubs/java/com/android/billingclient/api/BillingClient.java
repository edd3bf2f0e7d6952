// Stand-in for Google Play Billing (not available here): the connection always sets up; products come from
// the small catalogue below; nothing is owned unless a test in this package adds a Purchase to ownedPurchases;
// a purchase flow is cancelled, unless it is for an owned purchase not reported yet. Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {

    private static final List<SkuDetails> CATALOGUE = Arrays.asList(
            new SkuDetails("download_1_week", "$0.99", 990000L, "P1W"),
            new SkuDetails("download_1_month", "$2.99", 2990000L, "P1M"),
            new SkuDetails("download_1_year", "$19.99", 19990000L, "P1Y"));

    /** The subscriptions the account owns; only tests (same package) add to it. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always reports OK, posted to the main looper, without reaching the Play Store, and
        // onBillingServiceDisconnected is never called.
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        // Only SUBS queries find products here; any other type gets OK and an empty list.
        if (SkuType.SUBS.equals(params.type)) {
            for (SkuDetails skuDetails : CATALOGUE) {
                if (params.skus.contains(skuDetails.getSku())) {
                    found.add(skuDetails);
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.SUBS.equals(skuType)) {
            purchases.addAll(ownedPurchases);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
    }

    /**
     * No purchase screen opens: the call returns OK at once and the outcome goes only to the
     * PurchasesUpdatedListener, as OK with the purchase, ITEM_ALREADY_OWNED once reported, or
     * USER_CANCELED with a null list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.sku.equals(sku)) {
                if (purchase.reported) {
                    responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
                } else {
                    purchase.reported = true;
                    responseCode = BillingResponseCode.OK;
                    purchases = new ArrayList<>(Arrays.asList(purchase));
                }
                break;
            }
        }
        BillingResult result = new BillingResult(responseCode);
        List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledge();
                responseCode = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(responseCode);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the library, this build() requires neither a listener nor a call to
         * enablePendingPurchases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class SkuType {
        public static final String SUBS = "subs";
    }

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
