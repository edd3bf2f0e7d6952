/*
 * Shows an AdMob app-open ad when the app's process comes to the foreground. After init, the
 * singleton tracks the activity most recently started or resumed through activity callbacks, and
 * it observes the process lifecycle, whose ON_START event calls showAdIfReady. One ad is cached at
 * a time and counts as valid for 4 hours after it loads. Show paths that find no valid ad call
 * loadAd for a new one. Dismissal or a failed show clears the cache, calls the close listener
 * given to showAd and loads the next ad.
 */
package utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.dradevik.mcpeaddons.MyApplication;
import com.modsforminecraft.mcpeaddons.R;

import java.util.Date;

public class AppOpenAdUtils implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public interface AppOpenAdCloseListener {
        void onAdClosed();
    }

    //admob
    private AppOpenAd appOpenAd = null;

    /**
     * Wall-clock milliseconds when the cached ad arrived; it is 0 before any load.
     */
    private long loadTime = 0;

    /**
     * Counts load requests since the last successful load. A failed show retries only while this
     * is below 5.
     */
    private int loadAttempts = 0;

    private AppOpenAdCloseListener closeListener;

    @SuppressLint("StaticFieldLeak")
    private static AppOpenAdUtils instance;

    /**
     * Static flag that is true from the moment an ad appears until it is dismissed. While it is
     * set, showAdIfReady does not show another ad.
     */
    private static boolean adShowing;

    /**
     * The last activity seen started or resumed, and the one the ad is shown on. It is cleared
     * when that same activity is destroyed.
     */
    private Activity currentActivity;

    private Application application;

    /**
     * Lazily created. init must run before any load, because loadAd reads application.
     */
    public static AppOpenAdUtils getInstance() {
        return instance = instance == null ? new AppOpenAdUtils() : instance;
    }


    /**
     * Valid while less than 4 hours (14,400,000 ms) have passed since loadTime.
     */
    private boolean isLoadTimeValid() {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 1000 * 60 * 60;
        return dateDifference < numMilliSecondsPerHour * 4;
    }

    /**
     * Gives the same result as isAdValid, which also requires a cached ad.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && isAdValid();
    }

    //admob implementation
    public void loadAd() {
        // A cached ad that is still valid stops the load, so repeated calls do not replace it.
        if (isAdValid()) {
            Log.e("AppOpenAdUtils","AdNoLoaded");
            return;
        }
        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        loadAttempts = 0;
                        Log.e("AppOpenAdUtils","AdLoaded");
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load is only logged, with no retry here. The next load comes
                        // from a later show attempt.
                        Log.e("AppOpenAdUtils","onAppOpenAdFailedToLoad: " + loadAdError.getMessage());
                    }
                };
        // Counted before the request is sent, whether or not it succeeds.
        loadAttempts++;
        AdRequest request = createAdRequest();
        AppOpenAd.load(application,
                application.getString(R.string.admob_app_open_id),
                request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity, so destroying a different activity keeps the current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Fires when the whole process moves to the foreground, not once per activity. It shows an ad
     * only when ads are not removed and MyApplication's isEnabled returns false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class).booleanValue() && !MyApplication.getInstance().isEnabled()) {
            showAdIfReady();
        }
    }

    /**
     * Call once with the Application before any other use. It stores the Application before loadAd
     * reads it, registers both kinds of callback and starts the first load.
     */
    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        //load first ads
        loadAd();
    }

    //admob implementation
    public boolean isAdValid() {
        return appOpenAd != null && isLoadTimeValid();
    }

    /**
     * When an ad is already on screen or none is valid, it only starts a load and returns, without
     * calling closeListener.
     */
    public void showAdIfReady() {
        if (adShowing || !isAdValid()) {
            Log.d("AppOpenAdUtils","Can not show ad.");
            loadAd();
            return;
        }
        Log.d("AppOpenAdUtils","Will show ad.");
        FullScreenContentCallback callback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared before loadAd runs; otherwise loadAd would still see the used ad as
                // valid and skip the load.
                appOpenAd = null;
                adShowing = false;

                if (closeListener != null) {
                    closeListener.onAdClosed();
                }
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("AppOpenAdUtils",adError.getMessage());
                // The ad that failed cannot be shown again, so it is dropped before the next one
                // is loaded, and the caller goes on as if it had closed.
                appOpenAd = null;
                if (loadAttempts < 5) {
                    loadAd();
                }
                if (closeListener!=null){
                    closeListener.onAdClosed();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                adShowing = true;
            }
        };
        // With no visible activity the ad stays cached and the close listener is called at once.
        if (currentActivity != null) {
            appOpenAd.show(currentActivity, callback);
        } else if (closeListener != null) {
            closeListener.onAdClosed();
        }
    }

    /**
     * Stores the listener only when an ad is available. Otherwise it starts a load and calls the
     * listener at once.
     */
    public void showAd(AppOpenAdCloseListener listener) {
        if (isAdAvailable()) {
            closeListener = listener;
            showAdIfReady();
        } else {
            loadAd();
            listener.onAdClosed();
        }
    }
}
