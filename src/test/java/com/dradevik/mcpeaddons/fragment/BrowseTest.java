/*
 * Builds MainActivity with Robolectric, takes one tab's fragment and compares its RecyclerView
 * with what the local AddonServer answers, read over HTTP by expected and get. Listed titles come
 * from the adapter's item maps with ad rows dropped. Helpers scroll, pull to refresh, switch
 * connectivity through the ConnectivityManager shadow, and restart the server with given data in
 * serveOnly, which also points the app's base URL preference at it. Tests cover paging, filters
 * and sort, offline and failing answers, search, opening cards, direct download, ratings returned
 * from the add-on page and overlapping loads.
 */
package com.dradevik.mcpeaddons.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AppTestBase;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.google.firebase.remoteconfig.RemoteConfigConsole;
import com.modsforminecraft.mcpeaddons.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.AddonServer;

/** Browsing and searching from the main screen against the add-on API stand-in. */
public class BrowseTest extends AppTestBase {
    /**
     * Set by open. It is the activity tests query for dialogs and started intents, and its
     * controller can destroy it.
     */
    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    /**
     * setup() creates the activity and its fragments. The first fragment that is an instance of
     * tab is returned; if none is, the test fails.
     */
    private <T extends Fragment> T open(Class<T> tab) {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return tab.cast(f);
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.gv_list);
    }

    /** The titles the list holds, ads left out. */
    private static List<String> shown(Fragment f) {
        AddonListAdapter adapter = (AddonListAdapter) list(f).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Ad rows are maps with an "ADS" key and are skipped. String.valueOf turns a missing
            // title into "null" instead of failing.
            if (!adapter.getAddon(i).containsKey("ADS")) {
                titles.add(String.valueOf(adapter.getAddon(i).get("title")));
            }
        }
        return titles;
    }

    /** What the stand-in answers to GET /addons?query, all pages. */
    private List<String> expected(String query) throws Exception {
        List<String> titles = new ArrayList<>();
        // Requests pages in steps of 5 until data comes back empty; for 12 matches that is
        // start=0, 5, 10 and 15, the last one empty.
        for (int start = 0; ; start += 5) {
            JSONArray page = get("/addons?" + query + "&start=" + start).getJSONArray("data");
            if (page.length() == 0) {
                return titles;
            }
            for (int i = 0; i < page.length(); i++) {
                titles.add(page.getJSONObject(i).getString("title"));
            }
        }
    }

    private JSONObject get(String path) throws Exception {
        // Reads the whole body as UTF-8 and parses it as a JSON object; the stream closes on
        // return or failure.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void waitForTitles(Fragment f, List<String> titles) {
        // First waits for at least as many titles. Then 500 ms more of the main looper lets later
        // changes land, so an extra or reordered title fails the exact comparison.
        waitFor(() -> shown(f).size() >= titles.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(titles, shown(f));
    }

    /**
     * Flings the list to its end, and back and forth there while the next page loads (which binds
     * the last row again), until a page comes back empty.
     */
    private static void scrollToEnd(Fragment f, BooleanSupplier end, BooleanSupplier loading) {
        // At most 8 rounds. Each flings to the end, back and to the end again, then waits for
        // loading to end; the final assertion fails if no empty page was reached.
        for (int i = 0; i < 8 && !end.getAsBoolean(); i++) {
            list(f).scrollBy(0, 100000);
            list(f).scrollBy(0, -5000);
            list(f).scrollBy(0, 100000);
            waitFor(() -> !loading.getAsBoolean());
        }
        assertTrue(end.getAsBoolean());
    }

    private static View card(Fragment f, int position) {
        // Gives null when that position is not laid out.
        return list(f).getLayoutManager().findViewByPosition(position);
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the shadow's active network. Online means CONNECTED with isConnected true;
        // offline means DISCONNECTED with isConnected false; both use the Wi-Fi type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, online,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static int starsOn(View card) {
        ViewGroup stars = card.findViewById(R.id.review_images);
        int on = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            // Counts the selected star views, which is the number of stars lit.
            on += stars.getChildAt(i).isSelected() ? 1 : 0;
        }
        return on;
    }

    @Test
    public void categoriesTabListsTheLatestAddonsAsCards() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        // Only the first page of 5 loads before any scrolling.
        waitForTitles(categories, expected("sort=latest&cat=all").subList(0, 5));

        JSONObject first = get("/addons?sort=latest&cat=all").getJSONArray("data").getJSONObject(0);
        JSONObject stat = first.getJSONObject("stat");
        View card = card(categories, 0);
        List<String> texts = texts(card);
        assertEquals(first.getString("title"), texts.get(0));
        assertTrue(texts.containsAll(Arrays.asList(first.getJSONArray("tags").getJSONObject(0).getString("title"),
                first.getJSONArray("tags").getJSONObject(1).getString("title"))));
        assertEquals(String.valueOf(stat.getJSONObject("review").getInt("count")), texts(card.findViewById(R.id.txt_review_count)).get(0));
        // The download count is shown shortened to 1.5K.
        assertEquals("1.5K", texts(card.findViewById(R.id.txt_download_count)).get(0));
        // The lit stars equal the average rounded up; an average of 4.2 lights 5 stars.
        assertEquals((int) Math.ceil(stat.getJSONObject("rate").getDouble("avg")), starsOn(card));
        assertEquals(View.VISIBLE, card.findViewById(R.id.badge_new).getVisibility());
    }

    @Test
    public void closingTheMainScreenEndsTheListsAdRetries() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        waitForTitles(categories, expected("sort=latest&cat=all").subList(0, 5));
        // No ad fills, so the ad row below the first card polls for one until the tab is destroyed.
        list(categories).scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        AddonListAdapter adapter = (AddonListAdapter) list(categories).getAdapter();
        // With no ad filled, a retry message with what 0 is queued; destroying the activity must
        // remove it.
        assertTrue(adapter.adHandler.hasMessages(0));
        mainController.pause().stop().destroy();
        assertFalse(adapter.adHandler.hasMessages(0));
    }

    @Test
    public void scrollingLoadsEachPageOnceAndPullingReloads() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        List<String> all = expected("sort=latest&cat=all");
        waitForTitles(categories, all.subList(0, 5));

        // endReached and isLoading are the fragment's own paging flags.
        scrollToEnd(categories, () -> categories.endReached, () -> categories.isLoading);
        assertEquals(all, shown(categories));
        assertEquals(View.GONE, categories.getView().findViewById(R.id.txt_empty).getVisibility());

        pullToRefresh(categories.swipeRefresh);
        // Shrinking below the full count shows the refresh replaced the list instead of keeping
        // the old pages.
        waitFor(() -> shown(categories).size() < all.size());
        waitForTitles(categories, all.subList(0, 5));
    }

    /**
     * Pull to refresh. Robolectric draws no frames, so the spinner's settle animation, at whose end
     * SwipeRefreshLayout calls its listener, never ends: this calls the listener as the widget would.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // mListener is private in SwipeRefreshLayout, so reflection reads it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void filterChipsAndSortDialogChooseWhatIsListed() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        waitFor(() -> shown(categories).size() > 0);
        RecyclerView chips = categories.getView().findViewById(R.id.recyclerCategory);

        // Chip 1 filters to mcworld. Sort item 1 then switches to rate and keeps the chip's
        // category; chip 2 later keeps the rate sort.
        chips.getChildAt(1).findViewById(R.id.btnName).performClick();
        waitForTitles(categories, expected("sort=latest&cat=mcworld").subList(0, 5));

        categories.getView().findViewById(R.id.btn_right).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        ((ListView) sort.findViewById(R.id.list)).performItemClick(null, 1, 1);
        waitForTitles(categories, expected("sort=rate&cat=mcworld").subList(0, 5));

        chips.getChildAt(2).findViewById(R.id.btnName).performClick();
        waitForTitles(categories, expected("sort=rate&cat=mcpack").subList(0, 5));
        categories.getView().findViewById(R.id.btn_right).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 2, 2);
        waitForTitles(categories, expected("sort=download&cat=mcpack").subList(0, 5));
    }

    private AlertDialog noNetworkDialog() {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Looks for a showing AlertDialog whose title is the no_network string; the last
                // match found is kept.
                if (d.isShowing() && d instanceof AlertDialog
                        && main.getString(R.string.no_network).equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void offlineTheListOffersSettingsAndRetry() throws Exception {
        setOnline(app, false);
        CategoryFragment categories = open(CategoryFragment.class);
        AlertDialog first = noNetworkDialog();
        // The negative button retries. Offline that fails again and shows a new dialog, and the
        // identity check proves it is not the first one shown again.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog again = noNetworkDialog();
        assertTrue(again != first);

        // The positive button starts the system settings screen, checked through its action.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] settings = new Intent[1];
        waitFor(() -> (settings[0] = nextStarted(main)) != null);
        assertEquals(Settings.ACTION_SETTINGS, settings[0].getAction());
        // Offline, nothing is listed.
        assertEquals(0, shown(categories).size());

        setOnline(app, true);
        // Back online, a pull to refresh loads the first page.
        pullToRefresh(categories.swipeRefresh);
        waitForTitles(categories, expected("sort=latest&cat=all").subList(0, 5));
    }

    @Test
    public void aFailedAnswerShowsTheLocalListOnceAndAnEmptyOneTheEmptyText() throws Exception {
        // With the server stopped, the list falls back to two local add-ons. Scrolling to the end
        // must not add them a second time.
        server.stop();
        CategoryFragment categories = open(CategoryFragment.class);
        List<String> local = Arrays.asList("Farm Animals Pack", "Island Survival Map");
        waitForTitles(categories, local);
        list(categories).scrollBy(0, 100000);
        waitForTitles(categories, local);

        // The restarted server holds no add-ons, so a refresh shows the empty text.
        serveOnly("[]");
        pullToRefresh(categories.swipeRefresh);
        waitFor(() -> categories.getView().findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, shown(categories).size());
    }

    @Test
    public void anErrorStatusShowsTheLocalList() {
        // The address the app is set to answers 404 Not found.
        app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_BASE_URL", server.baseUrl() + "/files").commit();
        CategoryFragment categories = open(CategoryFragment.class);
        waitForTitles(categories, Arrays.asList("Farm Animals Pack", "Island Survival Map"));
    }

    @Test
    public void searchTabShowsTrendingTermsAndFindsMatches() throws Exception {
        SearchFragment search = open(SearchFragment.class);
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(2).performClick();
        ViewGroup trending = search.getView().findViewById(R.id.trending_form);
        waitFor(() -> trending.getVisibility() == View.VISIBLE && trending.getChildCount() > 0);
        List<String> terms = new ArrayList<>();
        JSONArray answer = get("/addons/stat/search").getJSONArray("data");
        for (int i = 0; i < answer.length(); i++) {
            terms.add(answer.getString(i));
        }
        assertEquals(terms, texts(trending));

        EditText field = search.getView().findViewById(R.id.etxt_search);
        // Tapping a trending term fills the field with it, searches, and hides the trending terms.
        trending.getChildAt(0).performClick();
        assertEquals(terms.get(0), field.getText().toString());
        waitForTitles(search, expected("sort=latest&cat=all&q=" + terms.get(0)));
        assertEquals(View.GONE, trending.getVisibility());

        field.setText("the");
        // IME_ACTION_SEARCH acts as the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        List<String> matches = expected("sort=latest&cat=all&q=the");
        waitForTitles(search, matches.subList(0, 5));
        scrollToEnd(search, () -> search.endReached, () -> search.loading);
        assertEquals(matches, shown(search));

        // Clearing the field shows the trending terms again and empties the list.
        field.setText("");
        assertEquals(View.VISIBLE, trending.getVisibility());
        assertEquals(0, shown(search).size());
    }

    @Test
    public void aCardOpensItsPageAndItsStarsItsReviews() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        waitFor(() -> shown(categories).size() > 0);
        View card = card(categories, 0);

        ((View) card.findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent page = nextStarted(main);
        assertEquals(AddonDetailActivity.class.getName(), page.getComponent().getClassName());
        // EXTRA_INFO carries the add-on's map as a serializable HashMap.
        assertEquals(shown(categories).get(0), ((HashMap) page.getSerializableExtra("EXTRA_INFO")).get("title"));

        card.findViewById(R.id.review_images).performClick();
        Intent reviews = nextStarted(main);
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        // The first card is add-on "1".
        assertEquals("1", reviews.getStringExtra("EXTRA_ADDON_ID"));
    }

    @Test
    public void withDirectDownloadACardGetsItsFileThenOpensItInTheGame() throws Exception {
        // Turns on the flag that puts a Get button on each card.
        RemoteConfigConsole.set("enable_direct_download_button_in_list", "true");
        CategoryFragment categories = open(CategoryFragment.class);
        waitFor(() -> shown(categories).size() > 0);
        View button = card(categories, 0).findViewById(R.id.btn_more);
        assertEquals("Get", texts(button).get(0));

        button.performClick();
        // The next frame, drawn before the download's answers reach the main thread.
        RecyclerView list = list(categories);
        // Measuring and laying out by hand stands for one frame, so the progress bar must show
        // before any download answer is handled.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(View.VISIBLE, card(categories, 0).findViewById(R.id.progress_download).getVisibility());
        // The label changes to Open once the file is stored.
        waitFor(() -> "Open".equals(texts(card(categories, 0).findViewById(R.id.btn_more)).get(0)));

        // The game app must be present for the view intent to resolve, and storage permission must
        // be granted.
        ComponentName game = installGameApp();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        card(categories, 0).findViewById(R.id.btn_more).performClick();
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = nextStarted(main)) != null && Intent.ACTION_VIEW.equals(view[0].getAction()));
        // The file goes out as a content URI under the app's FileProvider authority, package name
        // plus ".provider", and resolves to the game's activity.
        assertEquals(main.getPackageName() + ".provider", view[0].getData().getAuthority());
        assertEquals(game, app.getPackageManager().resolveActivity(view[0], 0).activityInfo.getComponentName());
        File copy = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons/racing-cars.mcpack");
        assertTrue(view[0].getData().getPath().endsWith("/racing-cars.mcpack"));
        // The saved copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/racing-cars.mcpack").toPath()),
                Files.readAllBytes(copy.toPath()));

        // The Manage tab lists what the card downloaded.
        main.tabLayout.getTabAt(1).performClick();
        // The Manage tab lists the downloaded add-on.
        waitFor(() -> texts(main.findViewById(R.id.layout_addons)).contains("Racing Cars"));
    }

    /** The copy the other side gets: Android hands intents over as parcels. */
    private static Intent parceled(Intent intent) {
        // Round trip through a Parcel. setDataPosition(0) rewinds before reading, and recycle
        // returns the parcel to the pool. The copy holds only what survives parceling.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void aRatingGivenOnTheAddonPageShowsOnItsCard() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        waitFor(() -> shown(categories).size() > 0);
        assertTrue(starsOn(card(categories, 0)) > 1);
        ((View) card(categories, 0).findViewById(R.id.img_thumbnail).getParent()).performClick();
        Intent pageIntent = nextStarted(main);
        // The page is built from a parceled copy, as Android would deliver it. Marking it as not
        // the task root makes it behave as a screen opened over another.
        Activity page = Robolectric.buildActivity(AddonDetailActivity.class, parceled(pageIntent)).setup().get();
        shadowOf(page).setIsTaskRoot(false);

        page.findViewById(R.id.review_form).performClick();
        Intent reviews = nextStarted(page);
        // Hands the page the reviews screen's result: add-on "1" with a rating of 1 and an average
        // of 1.0.
        shadowOf(page).receiveResult(reviews, Activity.RESULT_OK, rating("1", 1, 1.0));
        page.findViewById(R.id.btn_close).performClick();
        waitFor(page::isFinishing);

        // The main screen gets the page's result, also parceled, and the first card must then
        // light 1 star.
        shadowOf(main).receiveResult(pageIntent, shadowOf(page).getResultCode(), parceled(shadowOf(page).getResultIntent()));
        waitFor(() -> starsOn(card(categories, 0)) == 1);
    }

    /** The API stand-in starts again, holding only these add-ons. */
    private void serveOnly(String addons) throws Exception {
        // Writes a temporary data/data.json with only the given add-ons and empty other
        // collections.
        File dir = Files.createTempDirectory("only").toFile();
        new File(dir, "data").mkdir();
        Files.write(new File(dir, "data/data.json").toPath(), ("{users:[],addons:" + addons
                + ",reviews:{},requests:[],messages:[],translations:{}}").getBytes());
        server.stop();
        // AddonServer.start reads its data folder from this property; it is cleared in finally so
        // later starts are unaffected.
        System.setProperty("stub.server.dir", dir.getPath());
        try {
            server = AddonServer.start(0);
        } finally {
            System.clearProperty("stub.server.dir");
        }
        // The restarted server may listen elsewhere, so the base URL preference is pointed at it.
        app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_BASE_URL", server.baseUrl()).commit();
    }

    @Test
    public void anAddonWithoutImagesShowsItsCard() throws Exception {
        // An add-on with no images, tags, creators or downloads must still get a card.
        serveOnly("[{id:'1',title:'Plain Pack',type:'mcpack',created:1,updated:1,text:'',tags:[],images:[],"
                + "stat:{download:{count:5}},creators:[],downloads:[]}]");
        CategoryFragment categories = open(CategoryFragment.class);
        waitForTitles(categories, Arrays.asList("Plain Pack"));
        assertEquals("Plain Pack", texts(card(categories, 0)).get(0));
    }

    @Test
    public void aChipTappedWhileAnotherLoadsListsOnlyItsOwnAddons() throws Exception {
        CategoryFragment categories = open(CategoryFragment.class);
        waitFor(() -> shown(categories).size() > 0);
        RecyclerView chips = categories.getView().findViewById(R.id.recyclerCategory);
        // Chip 1 is tapped, one frame is drawn, and chip 2 is tapped before the first answer
        // lands. Only the mcpack titles may end up listed.
        chips.getChildAt(1).findViewById(R.id.btnName).performClick();
        // The next frame, drawn before the first chip's answer reaches the main thread.
        chips.measure(View.MeasureSpec.makeMeasureSpec(chips.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(chips.getHeight(), View.MeasureSpec.EXACTLY));
        chips.layout(chips.getLeft(), chips.getTop(), chips.getRight(), chips.getBottom());
        chips.getChildAt(2).findViewById(R.id.btnName).performClick();
        waitForTitles(categories, expected("sort=latest&cat=mcpack").subList(0, 5));
    }

    @Test
    public void aSearchWhileAnotherLoadsShowsItsOwnMatches() throws Exception {
        SearchFragment search = open(SearchFragment.class);
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(2).performClick();
        ViewGroup trending = search.getView().findViewById(R.id.trending_form);
        waitFor(() -> trending.getVisibility() == View.VISIBLE);
        EditText field = search.getView().findViewById(R.id.etxt_search);
        // Two searches back to back; only the second one's matches may be listed.
        field.setText("car");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field.setText("the");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForTitles(search, expected("sort=latest&cat=all&q=the").subList(0, 5));
    }
}
