/*
 * Feeds push messages into the FCM service, notification opens into OneSignal, and a link intent
 * into the main screen. Each test then checks the notifications posted, the intents they carry, or
 * what reached the loopback server. push turns key/value pairs into a RemoteMessage and calls the
 * service directly. shown asserts that exactly one notification was posted, checks its channel and
 * immutable tap intent, and returns it.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import com.dradevik.mcpeaddons.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.RemoteConfigConsole;
import com.google.gson.JsonObject;
import com.modsforminecraft.mcpeaddons.R;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Push messages, notification opens and dynamic links, each handed over as the host does. */
public class PushLinkTest extends AppTestBase {
    /**
     * Serves both as the pushed URL and as the URL expected in the intent that opens it.
     */
    private static final String NEWS = "https://news.example/weekly.html";

    @Test
    public void urlPushPostsNewsThatOpensMainThenHelp() {
        push("url", NEWS, "title", "Weekly news", "message", "Five new maps");

        Notification n = shown();
        assertEquals("Weekly news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Five new maps", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap carries a back stack: MainActivity first, then HelpActivity on top showing the
        // news page.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), tap[1].getComponent().getClassName());
        assertEquals("News", tap[1].getStringExtra("WEBVIEW_TITLE"));
        assertEquals(NEWS, tap[1].getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void retentionPushCountsNewAddonsOnlyWhenGrownAfterTheInterval() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = app.getSharedPreferences("PREF_MCPE_ADDONS", 0);
        // The retention push compares against this stored count, so the test first waits for the
        // main screen to save it.
        waitFor(() -> prefs.getInt("PREF_ADDON_COUNT", 0) == 12);

        // The one-hour interval has not passed since the count was saved, so nothing is posted
        // despite growth from 12 to 15.
        retention("3600", "15");
        assertTrue(notifications().isEmpty());
        // Lets more than a second pass before the next push.
        Thread.sleep(1100);
        // The interval is now zero, but 12 is no growth over 12, so still nothing is posted.
        retention("0", "12");
        assertTrue(notifications().isEmpty());
        retention("0", "15");
        // 15 minus the stored 12 replaces [COUNT] in the format, giving 3.
        assertEquals("3 new add-ons", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void plainPushPostsItsMessage() {
        push("message", "Servers are back");

        Notification n = shown();
        assertEquals("Servers are back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A plain message opens the launch screen, not a particular page.
        assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void newTokenIsSentWithPutUser() {
        // The server files devices by ANDROID_ID, so it is set to a known value first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-2");

        JsonObject device = server.device("device-1");
        assertEquals("fcm-token-2", device.get("registration_token").getAsString());
        assertEquals("device-1", device.get("android_id").getAsString());
    }

    @Test
    public void oneSignalOpenShowsNewsWhenMainResumesOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains every intent the main screen started during setup, so the next check sees only
        // what the open causes.
        while (nextStarted(main.get()) != null) {
        }

        OneSignal.handleNotificationOpen(new JSONObject().put("url", NEWS));
        // The open is acted on when the main screen resumes.
        main.pause().resume();
        Intent help = nextStarted(main.get());
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("News", help.getStringExtra("WEBVIEW_TITLE"));
        assertEquals(NEWS, help.getStringExtra("WEBVIEW_URL"));

        main.pause().resume();
        // The open is used up on the first resume, so a second resume starts nothing.
        assertNull(nextStarted(main.get()));
    }

    @Test
    public void dynamicLinkHostIsSentWithDownloadAction() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // An enabled event running now, combined with the host id carried by the link below, is
        // what makes a download send an event action.
        RemoteConfigConsole.set("event_infomation", new JSONObject().put("enabled", true).put("event_code", "spring")
                .put("title", "Spring").put("from", now - 3600).put("to", now + 3600).toString());
        // Turns on the list rows' direct download button, which the test clicks below through
        // btn_more.
        RemoteConfigConsole.set("enable_direct_download_button_in_list", "true");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/join?host_userid=u7"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        RecyclerView list = main.findViewById(R.id.gv_list);
        // Rows appear once the add-on list has loaded from the server.
        waitFor(() -> list.getChildCount() > 0);

        list.getChildAt(0).findViewById(R.id.btn_more).performClick();
        waitFor(() -> server.eventActions().size() > 0);
        JsonObject action = server.eventActions().get(0).getAsJsonObject();
        assertEquals("spring", action.get("event_code").getAsString());
        assertEquals("download", action.get("action_id").getAsString());
        assertEquals("u7", action.get("host_userid").getAsString());
    }

    private static void push(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        // Arguments alternate key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // Each call builds a fresh service through create before delivering the message to it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static void retention(String interval, String count) {
        // The interval and count are strings because FCM data values are strings. [COUNT] in the
        // format is replaced with the number of new add-ons.
        push("retention_interval", interval, "addons_count", count, "message_format", "[COUNT] new add-ons",
                "message_format_version", "1");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The one notification posted, on a channel the app made (Android 8+ drops it otherwise), its tap immutable. */
    private Notification shown() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        Notification n = all.get(0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(n.getChannelId());
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        return n;
    }
}
