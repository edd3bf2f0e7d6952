/*
 * Decides between going straight to MainActivity and showing an app-open ad first. One second
 * after onCreate it reads the purchase status: buyers get IS_REMOVED_ADS set true and go on at
 * once, while others get it set false and start a polling timer. The timer shows an ad once one is
 * allowed and available, or gives up after a fixed number of ticks. canNavigate keeps goToMain
 * from running twice, and the subscriptions held in disposables are cleared on each exit path and
 * in onDestroy.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.modsforminecraft.mcpeaddons.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import utils.AdManager;
import utils.AppOpenAdUtils;
import utils.BillingManager;
import utils.ConfigHelper;

public class SplashActivity extends Activity {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The first path that navigates clears this, so a late ad callback does not start MainActivity
     * again.
     */
    private boolean canNavigate = true;

    private void goToMain() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Ticks come every 5 s, counted from 0. While no ad can be shown, ticks 0 to 4 ask for an ad
     * to load, and tick 5, about 30 s in, goes to MainActivity. An ad is shown only when ads are
     * not removed, one is available and MyApplication.isEnabled() is false; its callback stops the
     * timer and navigates.
     */
    private void startAdTimer() {
        disposables.add(Observable.interval(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(tick -> {
                    if (!ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class) && AppOpenAdUtils.getInstance().isAdAvailable() && !MyApplication.getInstance().isEnabled()) {
                        AppOpenAdUtils.getInstance().showAd(() -> {
                            disposables.clear();
                            if (canNavigate) {
                                canNavigate = false;
                                goToMain();
                            }
                        });
                    } else if (tick < 5)
                        AppOpenAdUtils.getInstance().loadAd();
                    else {
                        disposables.clear();
                        canNavigate = false;
                        goToMain();
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned activity result shows an interstitial, with goToMain passed as its
        // callback.
        AdManager.getInstance(this).showInterstitial(() -> {
            goToMain();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(() -> {
            // Nothing goes on from a splash screen that was left meanwhile.
            if (isDestroyed())
                return;
            disposables.add(BillingManager.getInstance().getPurchaseStatus()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(status -> {
                        if (status.isPurchased()) {
                            ConfigHelper.getInstance().put("IS_REMOVED_ADS", Boolean.TRUE);
                            goToMain();
                        } else {
                            ConfigHelper.getInstance().put("IS_REMOVED_ADS", Boolean.FALSE);
                            startAdTimer();
                        }
                    }));
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
