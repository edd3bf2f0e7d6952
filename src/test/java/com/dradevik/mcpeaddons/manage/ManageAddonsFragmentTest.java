/*
 * Robolectric tests of MainActivity's Manage add-ons tab, run against add-ons that were really
 * downloaded first. The download helper fetches an add-on record from the test server's /addons
 * endpoint and opens AddonDetailActivity with it. It clicks every download row and waits until
 * DownloadManager reports none of the record's URLs in progress, so the files are on disk before
 * the tab is opened. manageTab builds MainActivity lazily into the main field and reuses it within
 * a test, so later tab taps and lifecycle calls act on the same fragment view. row finds a list
 * entry by any visible text equal to its title.
 */
package com.dradevik.mcpeaddons.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AppTestBase;
import com.dradevik.mcpeaddons.DownloadManager;
import com.dradevik.mcpeaddons.MainActivity;
import com.modsforminecraft.mcpeaddons.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.JsonConverter;

public class ManageAddonsFragmentTest extends AppTestBase {
    private ActivityController<MainActivity> main;

    /** The host: storage granted, and an activity starts only where one is there to take it. */
    @Before
    public void host() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, startActivity without a matching receiver fails, which is
        // what installWithoutTheGameAppSaysSo relies on to reach its not-found toast;
        // installGameAppSaysSo's sibling test registers a receiver through installGameApp.
        shadowOf(app).checkActivities(true);
    }

    /** The add-on map the list hands the page: the stand-in's /addons answer through JsonConverter. */
    private HashMap addon(String id) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/addons?addonid=" + id).openStream()) {
            Map answer = JsonConverter.toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            // Only the first element of the answer's data list is used, so an id with no match
            // throws instead of returning null.
            return (HashMap) ((List) answer.get("data")).get(0);
        }
    }

    /** Opens the add-on's page as the list does and taps its Download rows until the files are in. */
    private List<Map> download(String id) throws Exception {
        HashMap info = addon(id);
        ActivityController<AddonDetailActivity> page = Robolectric.buildActivity(AddonDetailActivity.class,
                new Intent(app, AddonDetailActivity.class).putExtra("EXTRA_INFO", info)).setup();
        ViewGroup rows = page.get().findViewById(R.id.layout_content_download);
        List<Map> downloads = (List<Map>) info.get("downloads");
        // Rows appear only after the page has laid out its downloads, so clicking before this
        // would click nothing.
        waitFor(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Children without a btn_content view are skipped rather than failing the loop.
            View row = rows.getChildAt(i).findViewById(R.id.btn_content);
            if (row != null) {
                row.performClick();
            }
        }
        // Done means no URL from the record's downloads list is still downloading; that same list
        // is returned, so callers index files in the same order.
        waitFor(() -> downloads.stream().noneMatch(d -> DownloadManager.getInstance().isDownloading((String) d.get("url"))));
        // The page is taken through pause, stop and destroy so it does not stay alive beside
        // MainActivity for the rest of the test.
        page.pause().stop().destroy();
        return downloads;
    }

    private File file(String id, Map download) {
        // The path comes from DownloadManager for the add-on id and URL, the same call used when
        // saving, so existence and byte checks look where the download wrote.
        return new File(DownloadManager.getInstance().buildDownloadPath(app, id, (String) download.get("url")));
    }

    /** MainActivity with its Manage add-ons tab (tab 1) tapped; the tab's page. */
    private View manageTab() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        MainActivity activity = main.get();
        // Tab 1 is clicked on every call, which is also how the refresh test brings the tab back
        // into view after visiting tab 0.
        activity.tabLayout.getTabAt(1).performClick();
        // The fragment and its view may attach after the click, so both must be present before the
        // view is returned.
        waitFor(() -> fragment() != null && fragment().getView() != null);
        return fragment().getView();
    }

    private ManageAddonsFragment fragment() {
        // Returns the first ManageAddonsFragment the activity's fragment manager holds, or null
        // while none has been added.
        return (ManageAddonsFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ManageAddonsFragment).findFirst().orElse(null);
    }

    /**
     * Returns null when no row contains the title, which the tests use to assert that an add-on is
     * not listed.
     */
    private View row(View tab, String title) {
        ViewGroup list = tab.findViewById(R.id.layout_addons);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsDownloadedAddons() throws Exception {
        download("1");
        View tab = manageTab();
        assertTrue(row(tab, "Racing Cars") != null);
        assertFalse(texts(tab).contains("No downloaded add-ons yet."));
    }

    @Test
    public void installOpensTheFileInTheGameApp() throws Exception {
        List<Map> downloads = download("1");
        ComponentName game = installGameApp();

        row(manageTab(), "Racing Cars").findViewById(R.id.btn_install).performClick();

        Intent intent = nextStarted(main.get());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // The content URI's downloads/MCPEAddons path corresponds to the copy under the external
        // Download files directory checked below.
        assertEquals("content://com.modsforminecraft.mcpeaddons.provider/downloads/MCPEAddons/racing-cars.mcpack", uri.toString());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File copy = new File(app.getExternalFilesDir("Download"), "MCPEAddons/racing-cars.mcpack");
        // The copy must match the downloaded file byte for byte, not merely exist.
        assertArrayEquals(Files.readAllBytes(file("1", downloads.get(0)).toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void removeDeletesFilesAndBundle() throws Exception {
        List<Map> downloads = download("3");
        // Add-on 3 has at least two downloads; both must exist first so the later absence checks
        // prove removal.
        assertTrue(file("3", downloads.get(0)).exists() && file("3", downloads.get(1)).exists());
        View tab = manageTab();
        row(tab, "Furniture Pack").findViewById(R.id.btn_remove).performClick();

        assertEquals("Deleted.", lastToast());
        assertTrue(row(tab, "Furniture Pack") == null);
        assertTrue(texts(tab).contains("No downloaded add-ons yet."));
        for (Map download : downloads) {
            assertFalse(file("3", download).exists());
        }
        // Removal also clears the stored download bundle, not just the files.
        assertTrue(AddonUtils.getDownloadBundles(app).isEmpty());
    }

    @Test
    public void refreshesWhenBackInViewAndSkipsAddonsWhoseFilesAreGone() throws Exception {
        View tab = manageTab();
        assertTrue(texts(tab).contains("No downloaded add-ons yet."));
        // Switching to tab 0 first makes the later manageTab call a return to the tab rather than
        // a first visit.
        main.get().tabLayout.getTabAt(0).performClick();
        List<Map> downloads = download("1");

        // Tapped again: the add-on downloaded meanwhile is listed.
        manageTab();
        // The same tab view is checked, so the row must have been added by a refresh of the
        // existing fragment.
        assertTrue(row(tab, "Racing Cars") != null);

        // Its file gone while the app was away, the tab no longer lists it when the app is back.
        main.pause().stop();
        assertTrue(file("1", downloads.get(0)).delete());
        main.restart().resume();
        // The row disappears asynchronously after resume, hence the wait before the empty-list
        // check.
        waitFor(() -> row(tab, "Racing Cars") == null);
        assertTrue(texts(tab).contains("No downloaded add-ons yet."));
    }

    @Test
    public void installWithoutTheGameAppSaysSo() throws Exception {
        download("1");

        row(manageTab(), "Racing Cars").findViewById(R.id.btn_install).performClick();

        assertEquals("Minecraft was not found on this device.", lastToast());
    }
}
