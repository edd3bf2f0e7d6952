/*
 * Drives the launch screen through Robolectric with RxJava's computation scheduler swapped for a
 * TestScheduler, so the splash timer moves only when pass advances it, while IO work runs inline
 * on the trampoline scheduler. Each test then checks which activity the splash started, if any,
 * and what IS_REMOVED_ADS was set to from the billing account.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingTestAccount;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import utils.BillingManager;
import utils.ConfigHelper;

/** The launcher activity goes on to the main screen. */
public class LaunchTest extends AppTestBase {
    // The splash screen's ad timer runs on Rx's clock; the test moves it instead of waiting 30 s.
    private final TestScheduler clock = new TestScheduler();

    /**
     * Idles the main looper by the same span first, so delayed main-thread posts come due. It then
     * advances the Rx clock, and idles again to run whatever the fired timer posted back to the
     * main thread.
     */
    private void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetClock() {
        // Clears the scheduler handlers that launch installs, so later tests get RxJava's normal
        // schedulers.
        RxJavaPlugins.reset();
    }

    private Activity launch() {
        // The handlers must be in place before the activity is built, because the splash
        // subscribes to its timer during setup.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void withoutAnAdTheSplashGoesOnWhenItsTimerGivesUp() {
        Activity splash = launch();
        // 26 seconds are not enough for the timer, and 5 more (31 in all) are, so the timeout
        // falls between the two.
        pass(26);
        assertNull(nextStarted(splash));

        pass(5);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(false, ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class));
    }

    @Test
    public void leavingTheSplashAtOnceOpensNothing() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        controller.get().onBackPressed();
        // Destroying the activity before any time passes must stop the pending timer. Without
        // that, the following 31 seconds would reach the point where the first test opened the
        // main screen.
        controller.pause().stop().destroy();
        pass(31);
        assertNull(nextStarted(controller.get()));
    }

    @Test
    public void aSubscriberGoesStraightOn() {
        BillingTestAccount.own("download_1_week");
        // The billing service drops its connection, as it may at any time; the app connects again
        // and learns of the subscription.
        BillingManager.getInstance().onBillingServiceDisconnected();
        Activity splash = launch();
        // No Rx clock is advanced here: the owned subscription alone must finish the splash, so
        // the test waits in real time.
        waitFor(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(true, ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class));
    }
}
