package com.dradevik.mcpeaddons;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric uses this in place of MyApplication (its "Test" prefix rule). It does the host's
 * part before the app starts: a fresh process has no singletons left from an earlier test, and
 * the providers Android creates before Application.onCreate (Firebase, WorkManager) are set up.
 */
public class TestMyApplication extends MyApplication {
    private static final String[][] SINGLETONS = {
            {"com.dradevik.mcpeaddons.AddonClient", "instance", "appContext", "userId", "deviceToken"},
            {"com.dradevik.mcpeaddons.AdManager", "instance"},
            {"com.dradevik.mcpeaddons.AppBus", "instance"},
            {"com.dradevik.mcpeaddons.DownloadManager", "instance"},
            {"com.dradevik.mcpeaddons.event.EventManager", "instance"},
            {"com.dradevik.mcpeaddons.fragment.AddonListAdapter", "remoteConfig"},
            {"utils.AdManager", "instance"},
            {"utils.AnalyticsHelper", "instance"},
            {"utils.AppOpenAdUtils", "instance"},
            {"utils.BillingManager", "instance"},
            {"utils.ConfigHelper", "instance"},
            {"utils.DynamicLinkManager", "instance"},
            {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "instance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] singleton : SINGLETONS) {
                for (int i = 1; i < singleton.length; i++) {
                    Field field = Class.forName(singleton[0]).getDeclaredField(singleton[i]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
            // FileProvider keeps each authority's roots, and the roots lie in folders new to each test.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseApp.initializeApp(this);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(this, new Configuration.Builder().setExecutor(Runnable::run).build());
        super.onCreate();
    }
}
