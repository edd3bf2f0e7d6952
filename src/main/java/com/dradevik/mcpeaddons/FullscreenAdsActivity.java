/*
 * Shows one native ad taken from AdManager in a fullscreen, immersive layout, and closes itself at
 * once when no ad is waiting. onCreate sets the layout, binds the close button and calls
 * loadNativeAd. onPostCreate and onResume then schedule hideControls on the shared Handler. That
 * hides the action bar and the control strip, and 300 ms later applies the immersive system UI
 * flags to contentView. The back key is swallowed, so the close button is the user's way out.
 */
package com.dradevik.mcpeaddons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.modsforminecraft.mcpeaddons.R;
import utils.LogUtils;

public class FullscreenAdsActivity extends AppCompatActivity {

    /**
     * Delay before the system UI is hidden after the controls.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * This main-thread handler queues all three runnables. delayedHide removes any pending hide
     * before posting, so repeated calls keep only the latest one.
     */
    private final Handler handler = new Handler();
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        public void run() {
            // contentView must already be assigned in onCreate; this runnable is posted only from
            // hideControls, after that point.
            contentView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        public void run() {
            hideControls();
        }
    };
    private final Runnable showControlsRunnable = new Runnable() {
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    public View contentView;
    public View controlsView;


    private void loadNativeAd() {
        // A null result means no ad is waiting, and the activity finishes without inflating
        // anything.
        UnifiedNativeAd nativeAd = AdManager.getInstance().takeFullscreenNativeAd();
        if (nativeAd == null) {
            finish();
            return;
        }
        ViewGroup adsContainer = findViewById(R.id.ads_container);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the view is added to the container explicitly below, and only
        // after populateNativeAdView has filled it.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, adsContainer, false);
        LogUtils.error(LogUtils.getTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + nativeAd + " :: " + adView);

        if (adView != null) {
            AdManager.getInstance().populateNativeAdView(nativeAd, adView);
            adsContainer.addView(adView);
        }

    }

    /**
     * Any pending hide is dropped first. On first start, onPostCreate posts a 100 ms hide, then
     * onResume replaces it with a 0 ms one, so hideControls runs once, right away.
     */
    public void delayedHide(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    public void hideControls() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        controlsView.setVisibility(View.GONE);
        // A pending show is cancelled so the controls stay hidden. The system bars are hidden
        // UI_ANIMATION_DELAY (300 ms) after the action bar.
        handler.removeCallbacks(showControlsRunnable);
        handler.postDelayed(hideUiRunnable, UI_ANIMATION_DELAY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_ads);
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        controlsView = findViewById(R.id.fullscreen_content_controls);
        contentView = findViewById(R.id.fullscreen_content);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.error(LogUtils.getTag(), "Interstitial Debug] Fullscreen clicked.. background");
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadNativeAd();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super keeps the back key from its default handling, so
        // back does not finish this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;

        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been created.
        delayedHide(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume and posts hideControls with no delay, replacing any hide still
        // pending.
        delayedHide(0);
    }


}
