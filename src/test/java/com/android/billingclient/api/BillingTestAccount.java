package com.android.billingclient.api;

/**
 * Test access to the billing stand-in's account: makes it own a subscription (a purchase that the
 * next purchase flow for that product reports), and clears the account again.
 */
public final class BillingTestAccount {

    public static void own(String sku) {
        BillingClient.ownedPurchases.add(new Purchase(sku, "token-" + sku, Purchase.PurchaseState.PURCHASED));
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
