/*
 * Sets up process-wide services when the app process starts. onCreate stores the application as a
 * static instance and context, then starts ads, billing, analytics, a notification channel, the
 * Facebook SDK and the Fresco image pipeline, registers an activity tracker and sets static
 * AdFlags from the package name. MemoryCacheSupplier sizes Fresco's bitmap memory cache from the
 * heap class the ActivityManager reports. isTablet and isLandscape are static helpers that read
 * the configuration of any context.
 */
package com.dradevik.mcpeaddons;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.config.AdFlags;

import utils.AppOpenAdUtils;
import utils.AdManager;
import utils.BillingManager;
import utils.ConfigHelper;

public class MyApplication extends MultiDexApplication {
    public boolean mainActivityVisible = false;
    private Gson gson = new Gson();
    /**
     * Null until onCreate runs; it is first set to this instance and later replaced with
     * getApplicationContext().
     */
    private static Context appContext;

    private static MyApplication instance ;
    private boolean enabled = false;

    private FirebaseAnalytics analytics;


    /**
     * Masks screenLayout down to its size bits; the size constants are ordered, so both large and
     * xlarge screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any class in them is loaded.
        MultiDex.install(this);
    }

    public static boolean isLandscape(Context context) {
        try {
            // A null resources or configuration object ends in the catch below and is treated as
            // not landscape.
            return context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Fresco calls get() on this supplier to obtain the limits for its bitmap memory cache.
     */
    public class MemoryCacheSupplier implements Supplier<MemoryCacheParams> {

        private ActivityManager activityManager;

        public MemoryCacheSupplier(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        private int calculateCacheSize() {
            // getMemoryClass is in megabytes, so this turns it into bytes. For example, 16 gives 4
            // MB, 48 gives 6 MB, and 256 gives 268435456 / 6 = 44739242 bytes.
            final int heapSize = Math.min(activityManager.getMemoryClass() * 1024 * 1024, Integer.MAX_VALUE);
            int size;
            if (heapSize < 32 * 1024 * 1024) {
                size = 4 * 1024 * 1024;
            } else if (heapSize < 64 * 1024 * 1024) {
                size = 6 * 1024 * 1024;
            } else {
                size = heapSize / 6;
            }
            return size;
        }

        @Override
        public MemoryCacheParams get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the cache is capped at one entry, and the eviction queue
                // and per-entry limits are 1. Earlier versions allow 256 entries and leave the
                // other limits at Integer.MAX_VALUE.
                return new MemoryCacheParams(calculateCacheSize(), 1, 1, 1, 1);
            } else {
                return new MemoryCacheParams(calculateCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MyApplication getInstance(){
        if (instance==null) instance = new MyApplication();
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because createNotificationChannel below gets its NotificationManager through
        // appContext.
        appContext = this;
        instance = this;
        MobileAds.initialize(this);
        AppOpenAdUtils.getInstance().init(this);

        com.dradevik.mcpeaddons.service.AdManager.scheduleAdAlarm(this);

        BillingManager.getInstance().init(this);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("VERSION_CODE", "28");
        bundle.putString("VERSION_NAME", "1.6.9");
        bundle.putString("PACKAGE_NAME", "com.modsforminecraft.mcpeaddons");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        createNotificationChannel();

        // Facebook SDK for Android
        FacebookSdk.sdkInitialize(appContext);

        // Fresco
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .setDiskCacheEnabled(true)
                .setBitmapMemoryCacheParamsSupplier(new MemoryCacheSupplier((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)))
                .build();
        // Must run before any view that draws through Fresco is inflated.
        Fresco.initialize(getApplicationContext(), config);

        appContext = this.getApplicationContext();

        // Registered after the SDK setup above, so the tracker only sees activities created once
        // the services exist.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        ConfigHelper.getInstance().init(this);

        AdManager.getInstance(this).loadInterstitialAd();

        // Enable Firebase analitycs
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // Store-specific flags for Amazon builds
        if (getPackageName().contains("amazon")){
            // Packages whose name contains "amazon" are premium. Those that also contain
            // "underground" turn defaultEnabled off, and all other packages leave defaultEnabled
            // as it is.
            AdFlags.premium = true;

            if (getPackageName().contains("underground")) AdFlags.defaultEnabled = false;
        } else {
            AdFlags.premium = false;
        }

    }

    /**
     * Only API 26 and later have channels. On older versions this does nothing.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CHANEL_ID", "Minecraftmod", importance);
            channel.setDescription("Minecraftmod notify");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);

            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Guards against getSystemService returning null, so no channel is created in that
            // case.
            if (notificationManager != null){
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

}
