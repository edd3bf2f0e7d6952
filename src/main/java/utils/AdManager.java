/*
 * Manages the app's AdMob ads: a lazily created singleton holds one interstitial, one rewarded
 * video ad and a native ad loader, while static helpers build banner views and look up unit ids.
 * Unit ids come from the "KAYWORD.ADS" preferences, with string resources as fallbacks. The
 * constructor starts the rewarded load and wires the interstitial and native listeners. Callers
 * then start loads with loadInterstitialAd and loadNativeAd, display with showInterstitial, and
 * get an AdCompletionListener call when they may go on. Loaded native ads build up in a list that
 * is published through LiveData, and the "IS_REMOVED_ADS" config flag turns banners and
 * interstitials off.
 */
package utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.MyApplication;
import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {
    /**
     * Multiplies each char value of the package name by the name length plus 2, sums the results
     * and throws ChecksumException unless the sum equals 104940. For a name "ab" the factor is 4
     * and the sum is (97 + 98) × 4 = 780. It returns true only when it does not throw.
     */
    public static boolean verifyPackage() {
        String packageName = MyApplication.getInstance().getPackageName();


        int factor = packageName.length() + 2;

        int currentSum = 0;
        char[] arr = packageName.toCharArray();
        for (char c : arr) {
            currentSum += c * factor;
        }

        Log.i("currentSum", currentSum + "");

        if (currentSum != 104940) {
            throw new ChecksumException();
        }
        return true;
    }

    /**
     * Maps a slot to a unit id: 0 reads banner_unit, 1 banner_large_unit, 2 full_unit, 3
     * reward_unit and 4 native_unit. A value saved under that key in "KAYWORD.ADS" wins over the
     * string resource, and any other position gives an empty string.
     */
    public static String getAdUnitId(int position) {
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("KAYWORD.ADS", Context.MODE_PRIVATE);
        switch (position) {
            case 0:
                return preferences.getString("banner_unit", MyApplication.getAppContext().getString(
                        R.string.admob_banner_small));
            case 1:
                return preferences.getString("banner_large_unit", MyApplication.getAppContext().getString(
                        R.string.admob_banner_larger));
            case 2:
                return preferences.getString("full_unit", MyApplication.getAppContext().getString(
                        R.string.interstitial_full_screen));
            case 3:
                return preferences.getString("reward_unit", MyApplication.getAppContext().getString(
                        R.string.rewared_id));
            case 4:
                return preferences.getString("native_unit", MyApplication.getAppContext().getString(
                        R.string.admob_native_advanced_unit_id));
        }
        return "";
    }


    private Application application;

    private RewardedVideoAd rewardedVideoAd;

    private InterstitialAd interstitialAd;

    private AdLoader nativeAdLoader;

    private static AdManager instance;

    /**
     * Creates the single instance on the first call, so the first caller's context decides which
     * Application is kept and later contexts are ignored. Creating it also starts the rewarded
     * load.
     */
    public static AdManager getInstance(Context context) {
        return instance == null ? instance = new AdManager(context) : instance;
    }

    /**
     * Native ads are kept across loads: each success appends one, and nothing here removes them.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * Set to an empty list in the constructor, then to an unmodifiable view of nativeAds.
     * Observers see later additions through that view but cannot change the list.
     */
    private androidx.lifecycle.MutableLiveData<List<UnifiedNativeAd>> nativeAdsLiveData = new androidx.lifecycle.MutableLiveData<>();

    /**
     * Set by showInterstitial just before an interstitial shows, and called when that interstitial
     * closes.
     */
    private AdCompletionListener listener;

    /**
     * Gets the process-wide rewarded video instance for the given context and starts loading slot
     * 3's unit. The ad is only held here and never shown.
     */
    public void loadRewardedAd(Context context) {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.loadAd(getAdUnitId(3), new AdRequest.Builder().build());
    }

    /**
     * Each load request increments them, and interstitialLoadAttempts goes back to 0 when an
     * interstitial loads.
     */
    private int interstitialLoadAttempts = 0;
    private int nativeLoadAttempts = 0;

    private AdManager(Context context) {
        application = (Application) context.getApplicationContext();
        loadRewardedAd(application);
        interstitialAd = new InterstitialAd(application);
        interstitialAd.setAdUnitId(getAdUnitId(2));
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialLoadAttempts = 0;
            }


            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Reloads before notifying the listener, so a new interstitial is requested as
                // soon as the previous one closes.
                loadInterstitialAd();
                if (listener != null) {
                    listener.onAdFinished();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d("AdUtil", "onAdFailedToLoad: " + errorCode);
                // Retries while fewer than 5 requests have been made since the last success. Each
                // retry goes through loadInterstitialAd, which raises the count, so the retries
                // stop after the fifth failed request.
                if (interstitialLoadAttempts < 5) {
                    loadInterstitialAd();
                }
                if (nativeLoadAttempts == 5 && listener != null) {
                    listener.onAdFinished();
                }
            }
        });

        // Set before the loader is built, so observers never see null.
        nativeAdsLiveData.setValue(Collections.emptyList());
        nativeAdLoader = new AdLoader.Builder(application, getAdUnitId(4))
                .forUnifiedNativeAd(ad -> {
                    nativeAds.add(ad);
                    // While a multi-ad request is still loading, ads are only collected. LiveData
                    // is updated once the loader is done, for example after the second of two
                    // requested ads.
                    if (!nativeAdLoader.isLoading()) {
                        nativeAdsLiveData.setValue(Collections.unmodifiableList(nativeAds));
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        String error =
                                String.format(
                                        java.util.Locale.US,
                                        "onAdFailedToLoad: The previous native ad failed to load. Attempting to"
                                                + " load another: " + errorCode);
                        Log.e("AdUtil", error);
                        // Retries only when no other load is running, no native ad is held yet and
                        // fewer than 5 native loads have been requested. Once any ad is held,
                        // failures are only logged.
                        if (!nativeAdLoader.isLoading() && nativeAds.isEmpty() && nativeLoadAttempts < 5) {
                            loadNativeAd();
                        }
                    }
                }).build();
    }

    /**
     * Sends a request only when AppGuard.isAllowed passes, and each request counts toward the
     * retry limit of 5 in the failure listener.
     */
    public void loadInterstitialAd() {
        if (AppGuard.isAllowed(application)) {
            interstitialLoadAttempts++;
            Log.d("AdUtil", "loadInterstitialAds: " + interstitialLoadAttempts);
            AdRequest request = new AdRequest.Builder().build();
            interstitialAd.loadAd(request);
        }

    }

    public void loadNativeAd() {
        if (AppGuard.isAllowed(application)) {
            nativeLoadAttempts++;
            Log.d("AdUtil", "loadNativeAds: " + nativeLoadAttempts);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Asks for up to 2 native ads in one request.
            nativeAdLoader.loadAds(adRequest, 2);
        }
    }

    /**
     * Builds a new smart banner for slot 0 and swaps it into the activity's R.id.adView layout,
     * replacing any earlier children. Without a network the container is hidden and the banner is
     * added without loading. With ads removed, nothing changes.
     */
    public static void loadBannerAd(Activity activity) {
        Log.d("AdUtil", "loadBanner: " + ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class));

        if (!( ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class))) {
            LinearLayout adContainerView = activity.findViewById(R.id.adView);
            AdView adView = new AdView(MyApplication.getAppContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getAdUnitId(0));
            adView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            if (!AddonClient.isNetworkAvailable(MyApplication.getAppContext())) {
                adContainerView.setVisibility(View.GONE);
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adContainerView.setVisibility(View.VISIBLE);
            }
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
        }
    }

    /**
     * Loads a medium rectangle for slot 1. Its listener shows view on a successful load and hides
     * it on failure, and view's visibility is left as it was until a result arrives. The ad view
     * is attached only when view is a FrameLayout; for other view types it still loads but is
     * never added.
     */
    public static void loadMediumBannerAd(View view) {
        Log.d("ADS___", "loadBannerMediumAds: " + view.getId());
        if (!( ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class))) {
            Log.d("ADS___", "loadBannerMediumAds: " + getAdUnitId(1));
            AdView adView = new AdView(MyApplication.getAppContext());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getAdUnitId(1));
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("ADS___", "onAdLoaded: VISIBILTE");
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("ADS___", "onAdFailedToLoad: " + errorCode);
                    view.setVisibility(View.GONE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        }
    }

    public void setListener(AdCompletionListener listener) {
        this.listener = listener;
    }

    public void showInterstitial(AdCompletionListener listener) {
        // With ads removed, nothing is shown and the listener is called at once.
        if (!( ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class))) {
            // Shows only an interstitial that has finished loading. Otherwise the listener is
            // called at once, so the caller does not wait on an ad that is not there.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                // The listener is stored only when an ad is actually shown; onAdClosed calls it
                // later.
                setListener(listener);
                interstitialAd.show();
                long time = System.currentTimeMillis();
                // Records the show time in milliseconds under LAST_TIME_SHOW_ADS.
                ConfigHelper.getInstance().put("LAST_TIME_SHOW_ADS",time);
            } else {
                if (listener != null) {
                    listener.onAdFinished();
                }
            }
        } else if (listener != null) {
            listener.onAdFinished();
        }
    }

    /**
     * Static shortcut through the singleton, which is created from the application context if
     * needed.
     */
    public static void showInterstitialAd(AdCompletionListener listener) {
        getInstance(MyApplication.getAppContext()).showInterstitial(listener);
    }

    /**
     * Called when the caller may continue: after the interstitial closes, or at once when none is
     * shown.
     */
    @FunctionalInterface
    public interface AdCompletionListener {
        void onAdFinished();
    }
}
