// Stand-in for Google Play Billing (not available here): an owned subscription. Only code in this package
// makes one (a test under src/test/java adds it to BillingClient.ownedPurchases); the app never can.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;
    /** Set once a purchase flow has reported this purchase to the app. */
    boolean reported;

    Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
