/*
 * Drives AddonDetailActivity under Robolectric against the API and file server that the base class
 * provides. addon fetches an add-on's map just as the list gets it, open builds the page from that
 * map and waits until its download rows exist, and row and label find a row by its file URL and
 * read its state ("Download" or "Install"). The tests then tap rows, links and menus and check the
 * intents, toasts, files and results that follow. DownloadManager is a singleton shared across
 * tests, and the AsyncTask executor is reset after each one.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.BillingTestAccount;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.modsforminecraft.mcpeaddons.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.JsonConverter;
import utils.WebviewActivity;

/** The add-on page, opened with the EXTRA_INFO map a card of the list hands it. */
public class AddonDetailActivityTest extends AppTestBase {

    @Before
    public void allowStorage() {
        // The user allows storage when asked, as the host records it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void restoreHost() {
        // stoppedDownloadCountsAsNotDownloaded swaps in an executor that only holds tasks;
        // resetting here keeps later tests from inheriting it.
        ShadowPausedAsyncTask.reset();
    }

    /** The add-on map of GET /addons?addonid=, converted as the list converts its answer. */
    HashMap addon(String id) {
        HashMap params = new HashMap();
        params.put("addonid", id);
        Object[] data = new Object[1];
        // data[0] is read right after the call, so this relies on the callback having run before
        // getAddons returns.
        AddonClient.getInstance().getAddons(params, (ok, cursor, answer) -> data[0] = answer);
        try {
            // Any failure, such as an answer that is not a JSONArray or an empty list, is turned
            // into an AssertionError so the test fails rather than errors.
            return (HashMap) JsonConverter.toList((JSONArray) data[0]).get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    AddonDetailActivity open(HashMap info) {
        Intent intent = new Intent(app, AddonDetailActivity.class).putExtra("EXTRA_INFO", info);
        // setup takes the page through create, start and resume. The download rows are filled in
        // later, once the add-on is loaded.
        AddonDetailActivity page = Robolectric.buildActivity(AddonDetailActivity.class, intent).setup().get();
        // Waiting for the first row means every helper below can find the download views.
        waitFor(() -> page.downloadContainer.getChildCount() > 0);
        return page;
    }

    static String download(Map info, int i) {
        // Missing keys surface as the string "null" rather than a NullPointerException here.
        return String.valueOf(((Map) ((List) info.get("downloads")).get(i)).get("url"));
    }

    static View row(AddonDetailActivity page, String url) {
        // downloadViews is keyed by AddonUtils.urlToKey, so the lookup must go through the same
        // function. btn_content is the tappable part of the row.
        return ((View) page.downloadViews.get(AddonUtils.urlToKey(url))).findViewById(R.id.btn_content);
    }

    static String label(AddonDetailActivity page, String url) {
        // The row's txt_ref_type label is the state the tests check: "Download" when there is no
        // usable file and "Install" once one is saved.
        return ((TextView) row(page, url).findViewById(R.id.txt_ref_type)).getText().toString();
    }

    static int downloadCount(Map info) {
        // Reads stat.download.count through Number, so any boxed integer type converts.
        return ((Number) ((Map) ((Map) info.get("stat")).get("download")).get("count")).intValue();
    }

    /** Taps the link on the text's first occurrence. */
    static void tapLink(TextView view, String text) {
        Spanned description = (Spanned) view.getText();
        int start = description.toString().indexOf(text);
        // Only the first span over that range is clicked. If the text is absent, indexOf gives -1
        // and the [0] access throws.
        description.getSpans(start, start + text.length(), ClickableSpan.class)[0].onClick(view);
    }

    static List<String> moreOptions(AddonDetailActivity page) {
        // The more button opens a dialog whose list holds the menu entries in display order.
        page.findViewById(R.id.btn_right).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            options.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return options;
    }

    static void chooseMoreOption(AddonDetailActivity page, int position) {
        // Opens the menu again before each choice, so the latest dialog is the one that gets
        // clicked.
        moreOptions(page);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(position);
    }

    @Test
    public void showsTheAddon() {
        HashMap info = addon("1");
        AddonDetailActivity page = open(info);

        assertEquals("Racing Cars", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(info.get("text"), page.descriptionText.getText().toString());
        assertEquals(Arrays.asList("vehicles", "behavior"), texts(page.findViewById(R.id.layout_types)));
        // 7 ratings averaging 3.86, of which 6 are written reviews; 1520 downloads.
        ViewGroup stars = page.findViewById(R.id.review_images);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < stars.getChildCount(); i++) {
            states.add(stars.getChildAt(i).isSelected() + "/" + stars.getChildAt(i).isEnabled());
        }
        // Each entry is "selected/enabled". The 3.86 average selects the first four stars, and
        // only the fourth is also enabled.
        assertEquals(Arrays.asList("true/false", "true/false", "true/false", "true/true", "false/false"), states);
        assertEquals("6", ((TextView) page.findViewById(R.id.txt_review_count)).getText().toString());
        // 1520 downloads shown in short form as "1.5K".
        assertEquals("1.5K", ((TextView) page.findViewById(R.id.txt_download_count)).getText().toString());
        // The new badge is shown but not in its selected state.
        assertEquals(View.VISIBLE, page.findViewById(R.id.badge_new).getVisibility());
        assertFalse(page.findViewById(R.id.badge_new).isSelected());
        assertEquals(1, page.downloadContainer.getChildCount());
        assertTrue(texts(row(page, download(info, 0))).get(0).startsWith("(Racing Cars) - "));
        assertEquals("Download", label(page, download(info, 0)));

        // The gallery: the image after the thumbnail, the video and the YouTube entry, each once.
        ViewGroup gallery = page.findViewById(R.id.layout_thumbnails);
        assertEquals(3, gallery.getChildCount());
        VideoView video = gallery.getChildAt(1).findViewById(R.id.item_video);
        gallery.getChildAt(1).findViewById(R.id.item_btn_play).performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        ShadowVideoView player = shadowOf(video);
        assertEquals(server.baseUrl() + "/files/preview.mp4", player.getVideoURIString());
        // The shadow player never prepares by itself, so onPrepared is called by hand. Playback
        // then starts and the spinner is hidden.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, gallery.getChildAt(1).findViewById(R.id.item_progress).getVisibility());

        gallery.getChildAt(2).findViewById(R.id.item_btn_play).performClick();
        // The YouTube entry is not played inline. It hands a watch URL to whatever handles
        // ACTION_VIEW.
        Intent youtube = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=a1b2c3d4e5f", youtube.getDataString());
    }

    @Test
    public void downloadFetchesChecksReportsAndSaves() {
        HashMap info = addon("2");
        String url = download(info, 0);
        AddonDetailActivity page = open(info);

        row(page, url).performClick();
        // The spinner shows right after the tap, before the transfer ends.
        assertEquals(View.VISIBLE, row(page, url).findViewById(R.id.progress).getVisibility());
        // The label turns to "Install" only after the file is fetched, checked and saved.
        waitFor(() -> "Install".equals(label(page, url)));

        assertTrue(DownloadManager.getInstance().isDownloaded(app, "2", url));
        // Re-fetches the add-on until its download count is one higher than it was before opening,
        // which shows the download was reported to the API.
        waitFor(() -> downloadCount(addon("2")) == downloadCount(info) + 1);
        // The saved download is also listed in the bundles, under the add-on's id and the file's
        // URL.
        DownloadBundle bundle = AddonUtils.getDownloadBundles(app).get(0);
        assertEquals("2", bundle.getItemId());
        assertEquals(url, bundle.getDownloadItems().get(0).url);
    }

    @Test
    public void wrongMd5OrFailedDownloadCountsAsNotDownloaded() {
        HashMap info = addon("3");
        // The first file no longer matches its md5; the second is gone from the server.
        ((Map) ((List) info.get("downloads")).get(0)).put("md5", "00000000000000000000000000000000");
        ((Map) ((List) info.get("downloads")).get(1)).put("url", server.baseUrl() + "/files/gone.mcpack");
        String wrong = download(info, 0);
        String gone = download(info, 1);
        AddonDetailActivity page = open(info);

        row(page, wrong).performClick();
        // A hash mismatch and a missing file each raise their own toast. Waiting for one before
        // the next tap keeps the toasts apart.
        waitFor(() -> app.getString(R.string.error_invalid_hash).equals(lastToast()));
        row(page, gone).performClick();
        waitFor(() -> app.getString(R.string.error_download_not_found_file).equals(lastToast()));

        // Neither failure marks the file as downloaded, and both rows fall back to "Download".
        for (String url : new String[]{wrong, gone}) {
            assertFalse(DownloadManager.getInstance().isDownloaded(app, "3", url));
            assertEquals("Download", label(page, url));
        }
    }

    @Test
    public void stoppedDownloadCountsAsNotDownloaded() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of run, so the transfer waits until the test
        // starts it below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HashMap info = addon("4");
        String url = download(info, 0);
        AddonDetailActivity page = open(info);

        row(page, url).performClick();
        // A second tap on a row that is downloading asks whether to stop.
        row(page, url).performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.stop_download), stop.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        stop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The file arrives while Stop is on its way.
        Thread transfer = new Thread(held.get(0));
        transfer.start();
        transfer.join();
        // Stop is confirmed before the transfer runs, and the transfer is then run to completion
        // on its own thread.
        waitFor(() -> !DownloadManager.getInstance().isDownloading(url));

        assertFalse(DownloadManager.getInstance().isDownloaded(app, "4", url));
        // A freshly opened page also reads "Download", so the finished transfer left no record.
        assertEquals("Download", label(open(info), url));
    }

    @Test
    public void droppedDownloadReportsTheErrorAndCountsAsNotDownloaded() throws Exception {
        // The file's host sends its first bytes and then drops the connection.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The host reads the request up to the blank line that ends its headers. It then announces
        // a chunk of 0x400 (1024) bytes, sends only two, and closes the socket as the try block
        // ends.
        new Thread(() -> {
            try (Socket socket = host.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) {
                }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPK".getBytes());
            } catch (IOException ignored) {
            }
        }).start();
        HashMap info = addon("2");
        // The API's "PASS" hash leaves the file unchecked.
        Map file = (Map) ((List) info.get("downloads")).get(0);
        file.put("md5", "PASS");
        // The file URL points at this local host in place of the API's file server.
        file.put("url", "http://127.0.0.1:" + host.getLocalPort() + "/files/dropped.mcpack");
        String url = download(info, 0);
        AddonDetailActivity page = open(info);

        row(page, url).performClick();
        // The download ends with an error. The host is closed only after that, once it is no
        // longer needed.
        waitFor(() -> !DownloadManager.getInstance().isDownloading(url));
        host.close();
        assertEquals(app.getString(R.string.error_download_reason), lastToast());
        assertFalse(DownloadManager.getInstance().isDownloaded(app, "2", url));
        assertEquals("Download", label(page, url));
    }

    /** Downloads the add-on's file on its page and taps Install, on a host where no activity means none is found. */
    AddonDetailActivity install(String id) {
        // With checkActivities on, startActivity fails when no registered activity resolves the
        // intent, as on a device without the game.
        shadowOf(app).checkActivities(true);
        HashMap info = addon(id);
        String url = download(info, 0);
        AddonDetailActivity page = open(info);
        // The first tap downloads the file. The second tap, after the label reads "Install",
        // installs it.
        row(page, url).performClick();
        waitFor(() -> "Install".equals(label(page, url)));
        row(page, url).performClick();
        return page;
    }

    @Test
    public void installHandsTheFileToTheGame() throws Exception {
        // Registers an activity for the game so the install intent resolves.
        ComponentName game = installGameApp();
        // The copy an earlier version of the add-on left.
        File copy = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons/parkour-spiral.mcworld");
        copy.getParentFile().mkdirs();
        // The old copy holds three bytes. The assertion below needs them replaced by the server's
        // file.
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        AddonDetailActivity page = install("7");
        Intent[] started = new Intent[1];
        // The game is started after the copy is written, asynchronously, so the test waits for the
        // intent.
        waitFor(() -> (started[0] = nextStarted(page)) != null);

        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // The game gets a content URI from the app's provider for the copy, with read permission
        // granted, rather than a file path.
        assertEquals("content://com.modsforminecraft.mcpeaddons.provider/downloads/MCPEAddons/parkour-spiral.mcworld",
                started[0].getDataString());
        assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/parkour-spiral.mcworld").toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void installWithoutTheGameShowsNotFound() {
        install("8");
        waitFor(() -> app.getString(R.string.error_not_found_mcpe_dir).equals(lastToast()));
    }

    @Test
    public void skinIsSavedToPhotosAndNeverInstalled() throws Exception {
        // Fetching with a cache age of 0 and activating makes the remote values, including the
        // skin tutorial URL, readable.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
        HashMap info = addon("6");
        String url = download(info, 0);
        AddonDetailActivity page = open(info);

        // The photos the host keeps.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // Captures what is written to the first image inserted into MediaStore, which this expects
        // to get id 1.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), photo);

        row(page, url).performClick();
        // The skin's dialog offers saving to photos first and help second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> app.getString(R.string.toast_save_to_photo_done).equals(lastToast()));
        // The skin is also written to "MCPE Addons" on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MCPE Addons/knight-skin.png").exists());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/knight-skin.png").toPath()), photo.toByteArray());
        assertEquals("knight-skin.png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // A saved skin leaves the row at "Download", since skins are never installed.
        assertEquals("Download", label(page, url));

        row(page, url).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent help = nextStarted(page);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(FirebaseRemoteConfig.getInstance().getString("skin_import_tutorial_url"), help.getStringExtra("WEBVIEW_URL"));

        // Opened again, the saved skin still reads Download.
        assertEquals("Download", label(open(info), url));
    }

    @Test
    @Config(qualifiers = "es")
    public void moreOptionsReportShareTranslate() {
        // commit writes synchronously, so the page sees translation enabled when it is created.
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
        ComponentName chat = new ComponentName("chat.standin", "chat.standin.ShareActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a share target for plain text so the share chooser has something to resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, filter);
        AddonDetailActivity page = open(addon("1"));

        // In Spanish the menu holds report, share and translate.
        assertEquals(3, moreOptions(page).size());
        chooseMoreOption(page, 0);
        Intent report = nextStarted(page);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("1", report.getStringExtra("ADDON_ID"));

        chooseMoreOption(page, 1);
        // Share starts a chooser, and the actual share intent sits inside it as EXTRA_INTENT.
        Intent share = nextStarted(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl() + "/ref/1", share.getStringExtra(Intent.EXTRA_TEXT));

        chooseMoreOption(page, 2);
        // Translation replaces the description with the Spanish text once it arrives.
        waitFor(() -> page.descriptionText.getText().toString().startsWith("Conduce coches rápidos por tu mundo. Fabrica una llave"));
    }

    @Test
    public void translateIsNotOfferedInEnglish() {
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putBoolean("PREF_TRANSLATE_ENABLE", true).commit();
        AddonDetailActivity page = open(addon("1"));
        // With an English locale, translate is left out even though the preference enables it.
        assertEquals(Arrays.asList(app.getString(R.string.report), app.getString(R.string.share)), moreOptions(page));
    }

    @Test
    public void reviewRatingUpdatesThePageAndTheList() {
        HashMap info = addon("1");
        AddonDetailActivity page = open(info);
        // As a non-root page, close only finishes with a result instead of also opening the main
        // screen.
        shadowOf(page).setIsTaskRoot(false);

        page.findViewById(R.id.review_form).performClick();
        Intent reviews = nextStarted(page);
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("1", reviews.getStringExtra("EXTRA_ADDON_ID"));
        // The expected stars match the averages: 32.0 over 8 is 4, giving four stars. In
        // openedByIdTakesARatingFromItsReviews, 16.0 over 8 is 2, giving two.
        Intent rating = rating("1", 8, 32.0);
        shadowOf(page).receiveResult(reviews, Activity.RESULT_OK, rating);

        ViewGroup stars = page.findViewById(R.id.review_images);
        assertTrue(stars.getChildAt(3).isSelected());
        assertFalse(stars.getChildAt(4).isSelected());
        // A new rating redraws the stars but leaves the gallery at its three entries.
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.layout_thumbnails)).getChildCount());

        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
        // The result handed back to the list carries the add-on map with its rate updated to the
        // one the reviews returned.
        Map update = (Map) shadowOf(page).getResultIntent().getSerializableExtra("UPDATE_INFO");
        assertEquals(rating.getSerializableExtra("RATE"), ((Map) update.get("stat")).get("rate"));
    }

    @Test
    public void historyRowListsTheVersions() {
        AddonDetailActivity page = open(addon("3"));
        page.findViewById(R.id.layout_history).performClick();
        Intent intent = nextStarted(page);
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = history.findViewById(R.id.list_review);
        // The list's rows exist only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        assertEquals(Arrays.asList("2.0", AddonUtils.formatDate(app, 1710000000000L, 7), "Split into a behavior pack and a resource pack."),
                texts(list.getChildAt(0)));
        TextView text = list.getChildAt(1).findViewById(R.id.tv_version_desc);
        // Older version notes start collapsed at three lines. "more" expands them without limit
        // and then hides itself.
        assertEquals(3, text.getMaxLines());
        list.getChildAt(1).findViewById(R.id.tv_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        text = list.getChildAt(1).findViewById(R.id.tv_version_desc);
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_more).getVisibility());
    }

    @Test
    public void referenceLinkDownloadsTheFileItLeadsTo() {
        HashMap info = addon("9");
        String url = download(info, 0);
        AddonDetailActivity page = open(info);

        page.findViewById(R.id.txt_ref).performClick();
        Intent intent = nextStarted(page);
        AdflyActivity adfly = Robolectric.buildActivity(AdflyActivity.class, intent).setup().get();
        WebView web = adfly.findViewById(R.id.webview);
        // The reference link opens the ref page for this add-on in a WebView.
        assertEquals(server.baseUrl() + "/ref/9", shadowOf(web).getLastLoadedUrl());
        // The user follows the page's link to the add-on file.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        assertTrue(adfly.isFinishing());

        // The ref page's result is handed back by hand, and the detail page then downloads the
        // file it names.
        shadowOf(page).receiveResult(intent, shadowOf(adfly).getResultCode(), shadowOf(adfly).getResultIntent());
        waitFor(() -> "Install".equals(label(page, url)));
    }

    @Test
    public void descriptionLinks() {
        AddonDetailActivity castle = open(addon("5"));
        tapLink(castle.descriptionText, "the rules");
        // "the rules" opens a dialog with the rule text instead of leaving the page.
        assertEquals("Play on normal difficulty and do not break the castle walls.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
        tapLink(castle.descriptionText, "Dragon Mobs");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted(castle)) != null);
        // An add-on link starts another detail page, carrying that add-on's map.
        assertEquals("Dragon Mobs", ((Map) started[0].getSerializableExtra("EXTRA_INFO")).get("title"));

        AddonDetailActivity water = open(addon("12"));
        tapLink(water.descriptionText, "pack code");
        // "pack code" copies the code, "friends" opens an outside page, and "waves" opens the
        // in-app WebView.
        assertEquals("WATER-12", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        tapLink(water.descriptionText, "friends");
        assertEquals("https://addons.example/minecraft/share.html", nextStarted(water).getDataString());
        tapLink(water.descriptionText, "waves");
        Intent web = nextStarted(water);
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        assertEquals("https://addons.example/minecraft/waves.html", shadowOf((WebView) webview.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFingerOnADescriptionLinkFollowsIt() {
        AddonDetailActivity water = open(addon("12"));
        TextView description = water.descriptionText;
        Layout layout = description.getLayout();
        // Native graphics gives a real text layout. The offset points two characters into the link
        // so the touch falls inside it.
        int offset = description.getText().toString().indexOf("pack code") + 2;
        float x = layout.getPrimaryHorizontal(offset) + description.getTotalPaddingLeft();
        // Layout coordinates exclude the padding, which is added back. Two pixels above the
        // baseline keeps y inside the line.
        float y = layout.getLineBaseline(layout.getLineForOffset(offset)) + description.getTotalPaddingTop() - 2;
        // The user's finger goes down and up on "pack code".
        description.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up events are 50 ms apart, so they register as a tap on the link.
        description.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("WATER-12", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void closeAndBackReturnToTheListForAdFreeUsers() {
        // The billing check at start finds the subscription and turns the ads off.
        BillingTestAccount.own("download_1_month");
        AddonDetailActivity page = open(addon("10"));
        shadowOf(page).setIsTaskRoot(false);
        page.findViewById(R.id.btn_close).performClick();
        assertTrue(page.isFinishing());
        // Close finishes with RESULT_OK for a page below another activity.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Back on a page that is its task's root opens the main screen once.
        AddonDetailActivity root = open(addon("11"));
        root.onBackPressed();
        assertTrue(root.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
        assertEquals(MainActivity.class.getName(), nextStarted(root).getComponent().getClassName());
        // A second nextStarted returns null, which confirms the main screen was started only once.
        assertNull(nextStarted(root));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aTabletShowsThePageAtMostOfItsWidth() {
        AddonDetailActivity page = open(addon("1"));
        shadowOf(Looper.getMainLooper()).idle();
        View main = page.findViewById(R.id.layout_main);
        // 90% of the screen's width, its content laid out within it.
        assertEquals(Math.round(page.getResources().getDisplayMetrics().widthPixels * 0.9f), main.getWidth());
        assertTrue(page.findViewById(R.id.txt_title).getWidth() > 0);
    }

    @Test
    public void openedByIdTakesARatingFromItsReviews() {
        AddonDetailActivity page = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(app, AddonDetailActivity.class).putExtra("ADDONID", "1")).setup().get();
        waitFor(() -> page.downloadContainer.getChildCount() > 0);

        page.findViewById(R.id.review_form).performClick();
        Intent reviews = nextStarted(page);
        shadowOf(page).receiveResult(reviews, Activity.RESULT_OK, rating("1", 8, 16.0));

        ViewGroup stars = page.findViewById(R.id.review_images);
        assertTrue(stars.getChildAt(1).isSelected());
        assertFalse(stars.getChildAt(2).isSelected());
        // Taking a rating from the reviews does not close a page opened this way.
        assertFalse(page.isFinishing());
    }
}
