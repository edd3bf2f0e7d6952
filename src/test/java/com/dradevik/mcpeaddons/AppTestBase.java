package com.dradevik.mcpeaddons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestAccount;
import com.google.firebase.remoteconfig.RemoteConfigConsole;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.AddonServer;

/**
 * The host around each test: the add-on API stand-in on loopback, the app pointed at it through
 * NETWORK_PREF/PREF_BASE_URL, and waits that let the app's worker threads and main looper run.
 * What a test changes on the stand-ins' side (the Remote Config console, the billing account) is put
 * back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected AddonServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AddonServer.start(0);
        app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_BASE_URL", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        RemoteConfigConsole.restore();
        BillingTestAccount.clear();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds;
     * worker threads answer meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The game app is a host these machines lack: a stand-in activity takes the files it would open. */
    protected ComponentName installGameApp() throws Exception {
        ComponentName game = new ComponentName("game.standin", "game.standin.ImportActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
        return game;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the reviews screen hands back: the add-on's id and its new rating. */
    protected static Intent rating(String addonId, int count, double sum) {
        HashMap<String, Object> rate = new HashMap<>();
        rate.put("count", count);
        rate.put("sum", sum);
        rate.put("avg", sum / count);
        return new Intent().putExtra("EXTRA_ADDON_ID", addonId).putExtra("RATE", rate);
    }
}
