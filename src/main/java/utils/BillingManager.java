/*
 * Wraps the Play Billing client for three subscription products and exposes the results as two
 * RxJava BehaviorSubjects, one holding product details sorted by price and one holding purchase
 * status. init must come first: it builds the client with this object as both purchase and
 * connection listener and connects. A successful setup queries product details and current
 * ownership, and a dropped connection reconnects. launchPurchase raises an in-progress flag that
 * onPurchasesUpdated later settles. All status changes go through updateStatus, which mutates one
 * shared PurchaseStatus and re-emits it.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dradevik.mcpeaddons.config.PurchaseChecker;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {

    private static BillingManager instance;

    /**
     * Null until init. querySkuDetails and reconnect use it without a null check, so init must run
     * before getSkuDetails can trigger a query.
     */
    private BillingClient billingClient;

    /**
     * Starts as an empty list, so subscribers get a value at once. getSkuDetails treats emptiness
     * as "not loaded yet".
     */
    private BehaviorSubject<List<SkuDetails>> skuDetailsSubject = BehaviorSubject.createDefault(Collections.emptyList());

    /**
     * Holds a single PurchaseStatus that updateStatus mutates in place and re-emits, so every
     * subscriber sees the same object.
     */
    private BehaviorSubject<PurchaseStatus> purchaseStatusSubject = BehaviorSubject.createDefault(new PurchaseStatus());

    /**
     * Queried as subscriptions. The order here has no effect because published results are
     * re-sorted by price.
     */
    private List<String> skuList = Arrays.asList("download_1_year","download_1_month","download_1_week");

    private BillingManager(){}

    public static BillingManager getInstance(){
        if(instance == null){
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Synchronous read of the client's cached subscription purchases, where response code 0 is OK.
     * Returns false when the client is not built or the query fails, so a failed query reads as
     * "not owned".
     */
    private boolean hasSubscriptionPurchase(){
        boolean hasPurchase = false;
        if(this.billingClient != null){
            Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if(purchasesResult.getResponseCode() == 0){
                List<Purchase> history = purchasesResult.getPurchasesList();
                if(history != null && history.size() > 0){
                    Log.d("LOG_BillingUtils", "checkHasPurchaseAcknowledged: "+ history.toString());
                }
                hasPurchase = hasPurchasedItem(history);
            }
        }
        return hasPurchase;
    }

    /**
     * True as soon as any non-null purchase is in the PURCHASED state. Pending purchases do not
     * count, and a null list gives false.
     */
    private boolean hasPurchasedItem(List<Purchase> purchases){
        if(purchases == null){
            return false;
        }
        for(Purchase purchase : purchases){
            if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                return true;
            }
        }
        return false;
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are acknowledged. Play Billing
     * refunds purchases left unacknowledged, and the result here is only logged.
     */
    private void acknowledgePurchases(List<Purchase> purchases){
        if(this.billingClient == null || purchases == null){
            return;
        }
        for(Purchase purchase : purchases){
            if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                this.billingClient.acknowledgePurchase(params, result ->
                        Log.d("LOG_BillingUtils", "acknowledgePurchase: " + result.getResponseCode()));
            }
        }
    }
    /**
     * Asynchronous. The callback publishes only on OK with a non-null list, so a failed query
     * keeps the previous, possibly empty, list and a later getSkuDetails call tries again.
     */
    private void querySkuDetails(){
        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(skuList);
        skuParams.setType(BillingClient.SkuType.SUBS);
        this.billingClient.querySkuDetailsAsync(skuParams.build(), (billingResult, skuDetailsList) -> {
            // Process the result.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
                publishSkuDetails(skuDetailsList);
            }
        });
    }

    /**
     * A null argument leaves the matching field unchanged. A non-null ownership value is also
     * stored under IS_REMOVED_ADS through ConfigHelper before the status is re-emitted.
     */
    private void updateStatus(Boolean isDefaultRemoveAds, Boolean isAdsRemoved){
        PurchaseStatus newPurchaseStatus = this.purchaseStatusSubject.getValue();
        newPurchaseStatus.setRemoveAdsDefault(this.purchaseStatusSubject.getValue().getRemoveAdsDefault());
        Log.d("LOG_BillingUtils", "setValueCallback: "+isDefaultRemoveAds);
        if(isDefaultRemoveAds != null){
            ConfigHelper.getInstance().put("IS_REMOVED_ADS", isDefaultRemoveAds);
            newPurchaseStatus.setRemoveAdsDefault(isDefaultRemoveAds);
        }

        if(isAdsRemoved != null){
            newPurchaseStatus.setAdsRemoved(isAdsRemoved);
        }
        this.purchaseStatusSubject.onNext(newPurchaseStatus);
    }

    /**
     * Sorts the list in place in ascending order of getPriceAmountMicros() before subscribers see it.
     */
    private void publishSkuDetails(List<SkuDetails> skuDetailsList){
        // The comparator returns 1 when the first item costs more and -1 otherwise. For example,
        // prices 4.99, 0.99 and 1.99 publish as 0.99, 1.99, 4.99.
        Collections.sort(skuDetailsList, (skuDetails, other) -> {
            return (skuDetails.getPriceAmountMicros() > other.getPriceAmountMicros()) ? 1 : -1;
        });
        this.skuDetailsSubject.onNext(skuDetailsList);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                      CallBack
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK the flag is first raised. If any purchase is PURCHASED, the purchases are
        // acknowledged, ownership is set true and the flag is cleared; otherwise only the flag is
        // cleared. USER_CANCELED clears the flag, and ITEM_ALREADY_OWNED re-reads ownership
        // without touching the flag. Any other code changes nothing, so the flag stays as
        // launchPurchase left it.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                updateStatus(null, true);
                if (hasPurchasedItem(purchases)) {
                    acknowledgePurchases(purchases);
                    updateStatus(true, false);
                    return;
                }
                updateStatus(null, false);
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                updateStatus(null, false);
                return;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                updateStatus(hasSubscriptionPurchase(), null);
                return;
            default:
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK setup loads prices and refreshes ownership. Other results leave the state
        // unchanged, and this method starts no retry.
        if(billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            updateStatus(hasSubscriptionPurchase(), null);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reconnects immediately whenever the service drops. Each later successful setup reruns
        // the price and ownership queries.
        reconnect();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                      CONNECT
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void reconnect(){
        // Passing this as the listener routes the outcome to onBillingSetupFinished or
        // onBillingServiceDisconnected.
        this.billingClient.startConnection(this);
    }




    /////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                      PUBLIC
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public BehaviorSubject<PurchaseStatus> getPurchaseStatus(){
        return this.purchaseStatusSubject;
    }

    public BehaviorSubject<List<SkuDetails>> getSkuDetails(){
        // A query is triggered only while nothing has been published. Subscribers first receive
        // the empty default and later the sorted list.
        if(this.skuDetailsSubject.getValue().size() == 0){
            querySkuDetails();
        }
        return this.skuDetailsSubject;
    }

    public void init(Context context){
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        // The billing library requires pending purchases to be enabled before build; they then
        // reach onPurchasesUpdated in the PENDING state, which hasPurchasedItem ignores.
        builder.enablePendingPurchases();

        this.billingClient = builder.build();
        this.reconnect();
    }

    public void launchPurchase(Activity activity, SkuDetails skuDetails){
        // The in-progress flag is raised before the flow starts and is cleared by
        // onPurchasesUpdated. If the client is null, the flag stays raised.
        updateStatus(null, true);
        if (this.billingClient != null) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            BillingFlowParams flowParams = builder.build();
            this.billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    public static class PurchaseStatus{
        /**
         * Starts from PurchaseChecker.isPurchased() until billing reports ownership through
         * updateStatus. isPurchasing and isAdsRemoved both read adsRemoved.
         */
        private boolean removeAdsDefault = PurchaseChecker.isPurchased();
        private boolean adsRemoved = false;

        /**
         * The subscription is owned (as billing last answered).
         */
        public boolean isPurchased() {
            return this.removeAdsDefault;
        }

        /**
         * A purchase flow is running: set by launchPurchase, cleared when the flow reports back.
         */
        public boolean isPurchasing() {
            return this.adsRemoved;
        }

        public boolean isAdsRemoved() {
            return this.adsRemoved;
        }

        public boolean getRemoveAdsDefault() {
            return removeAdsDefault;
        }

        public void setAdsRemoved(boolean adsRemoved) {
            this.adsRemoved = adsRemoved;
        }

        void setRemoveAdsDefault(boolean removeAdsDefault) {
            this.removeAdsDefault = removeAdsDefault;
        }
    }

}
