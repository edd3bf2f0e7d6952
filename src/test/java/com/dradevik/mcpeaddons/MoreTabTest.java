/*
 * Exercises the main screen's More tab and the dialogs the main screen shows, against the loopback
 * add-on server and the per-test billing and Remote Config hooks. Most tests open MainActivity,
 * switch to the tab at index 3, click a row, and build the started activity from the intent it
 * fires. Helpers find views by text, pick out shown dialogs, and read the WorkManager jobs under
 * WORK_TAG. When a test needs a particular starting state, it writes the NOTIFICATIONS or
 * PREF_MCPE_ADDONS preferences before the main screen opens.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.BillingTestAccount;
import com.dradevik.mcpeaddons.activity.PurchaseActivity;
import com.dradevik.mcpeaddons.activity.TutorialActivity;
import com.google.firebase.remoteconfig.RemoteConfigConsole;
import com.modsforminecraft.mcpeaddons.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.ConfigHelper;

/** The More tab and the main screen's dialogs, each job run from the main screen. */
public class MoreTabTest extends AppTestBase {
    /**
     * The tag under which work() looks jobs up, so it must match the tag the app enqueues its
     * periodic job with.
     */
    private static final String WORK_TAG = "com.dradevik.mcpeaddons.worker";

    /**
     * setup runs create, start and resume, so the tabs and rows exist when this returns.
     */
    private MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the main screen, taps the More tab and taps the row. */
    private Intent tapMoreRow(MainActivity main, int row) {
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(3).performClick();
        // The click calls the row's handler directly, and nextStarted then pops the intent that
        // handler started, or null if it started none.
        main.findViewById(row).performClick();
        return nextStarted(main);
    }

    private static View withText(View root, String text) {
        // Collects every view under root whose text or content description contains text.
        // found.get(0) throws IndexOutOfBoundsException when nothing matches, which fails the test
        // at that point.
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The shown dialog whose title is the purchase's reset dialog title, or null. */
    private AlertDialog resetDialog() {
        // ShadowDialog also keeps dialogs that were shown earlier, so isShowing filters out
        // dismissed ones. The title is compared with the resource string rather than a literal.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && app.getString(R.string.dialog_reset_title).equals(shadowOf(dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private List<WorkInfo> work() {
        try {
            // get blocks until WorkManager answers. Its checked InterruptedException and
            // ExecutionException become an AssertionError, so callers and lambdas need no throws
            // clause.
            return WorkManager.getInstance(app).getWorkInfosByTag(WORK_TAG).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void removeAdsShowsThePlansAndAnUnpaidBuyChangesNothing() {
        MainActivity main = openMain();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                tapMoreRow(main, R.id.option_purchase)).setup().get();
        TextView selected = purchase.findViewById(R.id.heading_four);
        // The yearly price shows up in the selected heading only after the product details load,
        // so this wait covers both the prices arriving and the yearly plan being selected by
        // default.
        waitFor(() -> selected.getText().toString().equals("$19.99"));

        // The first three texts of each card are the period count, the period unit and the price.
        // Cards are looked up by id, since the ids do not follow plan order.
        assertEquals(Arrays.asList("1", "Week", "$0.99"), texts(purchase.findViewById(R.id.detail_card_three)).subList(0, 3));
        assertEquals(Arrays.asList("1", "Month", "$2.99"), texts(purchase.findViewById(R.id.detail_card)).subList(0, 3));
        assertEquals(Arrays.asList("12", "Month", "$19.99"), texts(purchase.findViewById(R.id.detail_card_five)).subList(0, 3));
        ViewGroup banner = purchase.findViewById(R.id.banner);
        assertEquals(2, banner.getChildCount());
        // The banner's second child is an image loaded off the main thread, so the test waits for
        // its drawable.
        waitFor(() -> ((ImageView) banner.getChildAt(1)).getDrawable() != null);

        // Selecting the monthly card moves the selected-price heading to that card's price.
        purchase.findViewById(R.id.detail_card).performClick();
        assertEquals("$2.99", selected.getText().toString());
        withText(purchase.findViewById(android.R.id.content), "Buy").performClick();
        // Runs any purchase result that was posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // The account owns no product here, so Buy completes nothing: no reset dialog appears, the
        // ad flag stays false and the purchase row stays visible.
        assertNull(resetDialog());
        assertFalse(ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_purchase).getVisibility());

        // Close goes back to the More tab.
        withText(purchase.findViewById(android.R.id.content), "Close").performClick();
        assertTrue(purchase.isFinishing());
        // Close finishes the screen with RESULT_OK, not a cancel.
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }

    @Test
    public void savingsAreAgainstTheCheapestPlansDailyPriceTruncated() {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Waiting on the yearly card's savings line means all three plans' prices have arrived.
        waitFor(() -> texts(purchase.findViewById(R.id.feature_text_two)).equals(Arrays.asList("Save 60%")));
        // A week: 990000 / 7 = 141428 a day, the base. A month: 2990000 / 30 = 99666 a day,
        // 29.5 % less. A year (12 months): 19990000 / 360 = 55527 a day, 60.7 % less.
        assertEquals(Arrays.asList("Base price"), texts(purchase.findViewById(R.id.discount_text)));
        // 29.5 % shows as 29 and 60.7 % as 60, so the percentage is cut off, not rounded. The
        // month card shows it in two views.
        assertEquals(Arrays.asList("Save 29%"), texts(purchase.findViewById(R.id.price_text)));
        assertEquals(Arrays.asList("Save 29%"), texts(purchase.findViewById(R.id.old_price_text)));
        assertEquals(Arrays.asList("Save 60%"), texts(purchase.findViewById(R.id.feature_text_one)));
    }

    @Test
    public void aPurchaseShowsTheResetDialogHidesTheRowAndTurnsBannersOff() {
        // Owning the yearly product before the main screen opens makes Buy succeed straight away.
        BillingTestAccount.own("download_1_year");
        MainActivity main = openMain();
        // Before any purchase, the banner slot holds one ad view.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                tapMoreRow(main, R.id.option_purchase)).setup().get();
        waitFor(() -> ((TextView) purchase.findViewById(R.id.heading_four)).getText().toString().equals("$19.99"));

        withText(purchase.findViewById(android.R.id.content), "Buy").performClick();
        // The reset dialog appears asynchronously, after the purchase completes.
        waitFor(() -> resetDialog() != null);
        // The main screen, still alive underneath, hides its purchase row without being restarted.
        assertEquals(View.GONE, main.findViewById(R.id.option_purchase).getVisibility());
        assertTrue(ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class));

        // The positive button starts a fresh main screen. Building it from that intent shows the
        // ad flag carries into a new activity, whose banner slot now stays empty.
        resetDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, nextStarted(purchase)).setup().get();
        assertEquals(0, ((ViewGroup) restarted.findViewById(R.id.adView)).getChildCount());
        assertEquals(View.GONE, restarted.findViewById(R.id.option_purchase).getVisibility());
    }

    @Test
    public void tutorialStepsThroughSixPagesAndLeavesAfterTheLast() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                tapMoreRow(openMain(), R.id.option_tutorial)).setup().get();
        ViewPager2 pager = tutorial.findViewById(R.id.viewpager2);
        assertEquals(6, pager.getAdapter().getItemCount());
        for (int page = 0; page < 6; page++) {
            assertEquals(page, pager.getCurrentItem());
            // Lets ViewPager2's inner RecyclerView lay out the current page, so a view holder
            // exists for it.
            shadowOf(Looper.getMainLooper()).idle();
            // ViewPager2's only child is its RecyclerView, and the holder for the current position
            // is fetched from it.
            View item = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(page).itemView;
            // Each page's step image loads asynchronously.
            waitFor(() -> ((ImageView) item.findViewById(R.id.imgSteps)).getDrawable() != null);
            if (page == 5) {
                assertEquals(Arrays.asList("Search Addon", "Enter the keyword you want to search"), texts(item));
            }
            // On pages 0 to 4, Next moves forward one page, which the check at the top of the loop
            // confirms. On page 5 it closes the tutorial.
            tutorial.findViewById(R.id.btnNext).performClick();
        }
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void notificationsRowTurnsTheSettingOffAndOn() {
        NotificationsActivity settings = Robolectric.buildActivity(NotificationsActivity.class,
                tapMoreRow(openMain(), R.id.option_notifications)).setup().get();
        Switch toggle = settings.findViewById(R.id.switch_notify);
        // Notifications are on by default, so opening the main screen has already enqueued the
        // periodic job.
        assertTrue(toggle.isChecked());
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());

        toggle.performClick();
        // The default passed is the opposite of the expected value, so the check cannot pass
        // merely because the key is missing.
        assertFalse(app.getSharedPreferences("NOTIFICATIONS", 0).getBoolean("ENABLE_NOTIFY", true));
        // WorkManager applies the cancel in the background, hence the wait.
        waitFor(() -> work().get(0).getState() == WorkInfo.State.CANCELLED);

        toggle.performClick();
        assertTrue(app.getSharedPreferences("NOTIFICATIONS", 0).getBoolean("ENABLE_NOTIFY", false));
        waitFor(() -> work().get(0).getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void notificationsOffSchedulesNothingAndARunWithNothingNewPostsNothing() {
        // Written before the main screen opens, so no job is scheduled at all.
        app.getSharedPreferences("NOTIFICATIONS", 0).edit().putBoolean("ENABLE_NOTIFY", false).commit();
        openMain();
        assertTrue(work().isEmpty());

        app.getSharedPreferences("NOTIFICATIONS", 0).edit().putBoolean("ENABLE_NOTIFY", true).commit();
        SharedPreferences prefs = app.getSharedPreferences("PREF_MCPE_ADDONS", 0);
        openMain();
        // Once the stored add-on count reaches 12, the main screen has loaded the list and saved
        // the count the worker compares against.
        waitFor(() -> prefs.getInt("PREF_ADDON_COUNT", 0) == 12);
        String first = work().get(0).getId().toString();
        // Runs the job now instead of waiting out its delay.
        WorkManagerImpl.getInstance(app).startWork(first);
        // A new id at the head of the list shows the run finished and another job was scheduled.
        waitFor(() -> !work().get(0).getId().toString().equals(first));
        // The stored count still matches the server's, so the run posts no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void theWorkerPostsNewAddonsAndMainReschedulesTheFinishedRun() {
        openMain();
        SharedPreferences prefs = app.getSharedPreferences("PREF_MCPE_ADDONS", 0);
        waitFor(() -> prefs.getInt("PREF_ADDON_COUNT", 0) == 12);
        // The count stored on an earlier day, before two add-ons came out.
        prefs.edit().putInt("PREF_ADDON_COUNT", 10).commit();
        String first = work().get(0).getId().toString();

        // The delay has passed: the host's scheduler starts the work.
        WorkManagerImpl.getInstance(app).startWork(first);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).size() == 1);
        // The server's 12 add-ons minus the 10 stored gives 2, which appears in the notification
        // text.
        assertEquals("2 new add-ons", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // Exactly one job with a new id means the finished run was replaced, not joined by a
        // second job.
        waitFor(() -> work().size() == 1 && !work().get(0).getId().toString().equals(first));
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    }

    @Test
    public void theEventRowShowsTheEventAndOpensIt() {
        // Event bounds are in epoch seconds, so the window runs from one hour before now to one
        // hour after.
        long now = System.currentTimeMillis() / 1000;
        RemoteConfigConsole.set("event_infomation", "{\"enabled\":true,\"event_code\":\"e1\",\"title\":\"Build contest\","
                + "\"link\":\"https://events.example/contest\",\"from\":" + (now - 3600) + ",\"to\":" + (now + 3600) + "}");
        MainActivity main = openMain();
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(3).performClick();
        // The row shows because the event is enabled and the current time falls inside its window.
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_event).getVisibility());
        assertEquals(Arrays.asList("Build contest"), texts(main.findViewById(R.id.option_event)));

        // tapMoreRow clicks the More tab again, which leaves it selected, then taps the event row.
        Intent intent = tapMoreRow(main, R.id.option_event);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The event's link is handed to HelpActivity as the page to load.
        assertEquals("https://events.example/contest", intent.getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void anEventDisabledInTextHidesTheRow() {
        long now = System.currentTimeMillis() / 1000;
        // enabled is the string "false" here, not a boolean, and the row must still hide.
        RemoteConfigConsole.set("event_infomation", "{\"enabled\":\"false\",\"title\":\"Build contest\","
                + "\"from\":" + (now - 3600) + ",\"to\":" + (now + 3600) + "}");
        MainActivity main = openMain();
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(3).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.option_event).getVisibility());
    }

    @Test
    public void theVersionRowShowsTheAppVersion() {
        MainActivity main = openMain();
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(3).performClick();
        assertEquals(Arrays.asList("1.6.9"), texts(main.findViewById(R.id.version_string)));
    }

    @Test
    public void helpOpensTheRemoteHelpPage() {
        // Set before the main screen opens, so the help URL it reads from Remote Config is this
        // one.
        RemoteConfigConsole.set("info_url", "https://addons.example/minecraft/help-v2.html");
        MainActivity main = openMain();
        // Fires the options-menu item through the shadow, as a toolbar tap would.
        shadowOf(main).clickMenuItem(R.id.action_info);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted(main)).setup().get();
        assertEquals(Arrays.asList("Help"), texts(help.findViewById(R.id.txt_title)));
        // The WebView's last loaded URL is exactly the Remote Config value.
        assertEquals("https://addons.example/minecraft/help-v2.html",
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theUserMessageShowsAndTickedOkMarksItRead() {
        // A login provider together with a user id makes the main screen ask the server for this
        // user's message.
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putString("LOGIN_PROVIDER", "google").commit();
        app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_USERID", "u2").commit();
        openMain();
        waitFor(() -> userMessage() != null);
        Dialog dialog = userMessage();
        assertEquals(Arrays.asList("Hi Alex, thanks for your reviews! Reply to other players kindly."),
                texts(dialog.findViewById(R.id.message)));
        // The message names no button label, so the button keeps its own.
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.button)).getText().toString());

        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        // The read mark is sent asynchronously, so the test polls the server until the message no
        // longer comes back unread.
        waitFor(() -> !unreadMessage());
    }

    private static Dialog userMessage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The message dialog is recognised by having a view with the id message. ShadowDialog
            // keeps dismissed dialogs too, so only showing ones count.
            if (dialog.isShowing() && dialog.findViewById(R.id.message) != null) {
                return dialog;
            }
        }
        return null;
    }

    private boolean unreadMessage() {
        try {
            // Asks the server directly, outside the app, sending the same userid header the app
            // sends for this user.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/user/message").openConnection();
            connection.setRequestProperty("userid", "u2");
            // The body is read whole as UTF-8, and a "success":true field means a message is still
            // waiting for u2. An error status makes getInputStream throw, which fails the test.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = openMain();
        // The first press only shows the exit toast.
        main.onBackPressed();
        assertEquals(app.getString(R.string.toast_alert_exit), lastToast());
        assertFalse(main.isFinishing());
        // Moves the main looper's clock 2.1 s forward, past the two-second window, so the next
        // press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes within two seconds of the previous one, so the screen finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
