/*
 * Robolectric tests of add-on requests, reached from the request row on MainActivity's tab 3.
 * openRequests clicks that tab and the row, then waits for an AlertDialog other than the latest
 * one seen before. openRequest picks an item from that list by title and builds
 * RequestAddonsDetailActivity from the intent MainActivity started. signIn writes the two
 * preference values the tests treat as a signed-in user; user u3 owns the castle request and gets
 * Edit and Remove, while u1 gets Report. MainActivity is built lazily once per test and reused, so
 * lists, dialogs and results all go through the same instance.
 */
package com.dradevik.mcpeaddons.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AppTestBase;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.ReportActivity;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.RemoteConfigConsole;
import com.modsforminecraft.mcpeaddons.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Issue 14: add-on requests from the More tab's request row (issue 12, job 5). */
public class RequestAddonsTest extends AppTestBase {
    private static final String CASTLE = "A castle map with dragons";
    /**
     * The controller is kept for lifecycle calls such as the pause and resume in
     * remoteConfigHidesTheRequestRow; main holds its activity.
     */
    private ActivityController<MainActivity> mainController;
    private Activity main;

    /** The prefs a sign-in leaves. */
    private void signIn(String userid) {
        // commit writes synchronously, so the values are in place before the next click reads
        // them; mode 0 is MODE_PRIVATE.
        app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putString("LOGIN_PROVIDER", "google").commit();
        app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_USERID", userid).commit();
    }

    private Activity main() {
        if (main == null) {
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            main = mainController.get();
        }
        return main;
    }

    /** The main screen's More tab, its requests row; the list dialog that answers. */
    private AlertDialog openRequests() {
        ((SmartTabLayout) main().findViewById(R.id.tabs)).getTabAt(3).performClick();
        // Recording the current latest dialog lets the wait tell the new list dialog from one
        // opened earlier in the same test.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.option_request).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<CharSequence> items(AlertDialog dialog) {
        return Arrays.asList(shadowOf(dialog).getItems());
    }

    private RequestAddonsDetailActivity openRequest(String title) {
        AlertDialog list = openRequests();
        // indexOf gives -1 for a title not in the list, so a missing request fails at the click.
        shadowOf(list).clickOnItem(items(list).indexOf(title));
        // Robolectric records started intents without launching them, so the detail activity is
        // built here from MainActivity's intent.
        return Robolectric.buildActivity(RequestAddonsDetailActivity.class, nextStarted(main)).setup().get();
    }

    /** Taps the detail's More button and the option named. */
    private static void option(Activity detail, String name) {
        // btn_right opens an options dialog whose items are then chosen by name, so the option
        // order does not matter.
        detail.findViewById(R.id.btn_right).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(items(options).indexOf(name));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Category, status, title, description, link, likes and author of a request's page. */
    private static List<String> shown(Activity detail) {
        // The field order is fixed so the tests can compare whole lists by position: category,
        // status, title, description, link, like count, author.
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.txt_addon_category, R.id.txt_status, R.id.txt_request_title, R.id.txt_desc,
                R.id.txt_link, R.id.txt_like_vote, R.id.txt_username}) {
            shown.add(text(detail, id));
        }
        return shown;
    }

    private static void submit(Activity form, String toast) {
        form.findViewById(R.id.btn_right).performClick();
        waitFor(() -> toast.equals(lastToast()));
    }

    @Test
    public void seeTheRequestsAndOpenOne() {
        AlertDialog list = openRequests();
        assertEquals(Arrays.asList("Train add-on", CASTLE), items(list));

        RequestAddonsDetailActivity detail = openRequest(CASTLE);
        assertEquals(Arrays.asList("World", "Done", CASTLE, "An adventure map with a dragon boss.",
                "Link: https://addons.example/ideas/castle", "1", "CreeperFan"),
                shown(detail));

        ViewPager pages = detail.findViewById(R.id.container);
        // The castle request has two add-on cards; the first card on the pager is checked.
        assertEquals(2, pages.getAdapter().getCount());
        View card = pages.getChildAt(0);
        assertEquals("Castle Adventure", text(card, R.id.txt_title));
        assertEquals("1", text(card, R.id.txt_review_count));
        card.findViewById(R.id.btn_more).performClick();
        Intent addon = nextStarted(detail);
        assertEquals(AddonDetailActivity.class.getName(), addon.getComponent().getClassName());
        // The card passes its add-on record as EXTRA_INFO, with id 5.
        assertEquals("5", ((HashMap) addon.getSerializableExtra("EXTRA_INFO")).get("id"));
        card.findViewById(R.id.review_images).performClick();
        Intent reviews = nextStarted(detail);
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("5", reviews.getStringExtra("EXTRA_ADDON_ID"));

        // A rating given there reaches the card's stars: 4 and 1 average 2.5.
        assertEquals(Arrays.asList(true, true, true, true, false), stars(card));
        shadowOf(detail).receiveResult(reviews, Activity.RESULT_OK, rating("5", 2, 5.0));
        waitFor(() -> stars(card).equals(Arrays.asList(true, true, true, false, false)));
    }

    private static List<Boolean> stars(View card) {
        // Each child of review_images is a star, and its selected state tells whether it is lit.
        ViewGroup stars = card.findViewById(R.id.review_images);
        List<Boolean> selected = new ArrayList<>();
        for (int i = 0; i < stars.getChildCount(); i++) {
            selected.add(stars.getChildAt(i).isSelected());
        }
        return selected;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void likeAndUnlikeARequest() {
        RequestAddonsDetailActivity detail = openRequest(CASTLE);
        View heart = detail.findViewById(R.id.img_like_vote);
        // Signed out, the server refuses the like and the count stays.
        detail.findViewById(R.id.btn_vote).performClick();
        waitFor(() -> "Please log in first.".equals(lastToast()));
        assertEquals("1", text(detail, R.id.txt_like_vote));

        signIn("u1");
        detail.findViewById(R.id.btn_vote).performClick();
        // A like selects the heart and raises the count from 1 to 2; a second tap reverses both.
        waitFor(() -> heart.isSelected());
        assertEquals("2", text(detail, R.id.txt_like_vote));
        detail.findViewById(R.id.btn_vote).performClick();
        waitFor(() -> !heart.isSelected());
        assertEquals("1", text(detail, R.id.txt_like_vote));
        // After the like changes, the detail's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void theOwnerEditsAndRemovesTheirRequest() {
        signIn("u3");
        RequestAddonsDetailActivity detail = openRequest(CASTLE);
        option(detail, "Edit");
        // Choosing Edit finishes the detail page, so the request is reopened from the list
        // afterwards to see the saved changes.
        assertTrue(detail.isFinishing());
        Activity form = Robolectric.buildActivity(RequestAddonsFormActivity.class, nextStarted(detail)).setup().get();
        assertEquals(CASTLE, text(form, R.id.etxt_title));
        assertEquals("https://addons.example/ideas/castle", text(form, R.id.etxt_url));
        // The form is prefilled from the request, including the spinner set to its category.
        assertEquals("World", ((Spinner) form.findViewById(R.id.dd_category)).getSelectedItem());
        ((TextView) form.findViewById(R.id.etxt_desc)).setText("Two dragons now.");
        submit(form, "Your request was sent.");
        assertTrue(form.isFinishing());

        detail = openRequest(CASTLE);
        assertEquals("World", text(detail, R.id.txt_addon_category));
        assertEquals("Two dragons now.", text(detail, R.id.txt_desc));
        option(detail, "Remove");
        waitFor(() -> "Deleted.".equals(lastToast()));
        assertTrue(detail.isFinishing());
        // After removal, the castle request is no longer in the list.
        assertEquals(Arrays.asList("Train add-on"), items(openRequests()));
    }

    @Test
    public void anyoneElseReportsARequest() {
        signIn("u1");
        RequestAddonsDetailActivity detail = openRequest(CASTLE);
        option(detail, "Report");
        Intent report = nextStarted(detail);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report intent carries the request's id, 2, as REQUEST_ID.
        assertEquals("2", report.getStringExtra("REQUEST_ID"));
    }

    @Test
    public void writeANewRequest() {
        signIn("u1");
        // The list dialog's positive button opens an empty request form.
        openRequests().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity form = Robolectric.buildActivity(RequestAddonsFormActivity.class, nextStarted(main)).setup().get();
        // A failure shows the server's message and keeps the form.
        submit(form, "Write a title.");
        assertFalse(form.isFinishing());

        ((Spinner) form.findViewById(R.id.dd_category)).setSelection(2);
        ((TextView) form.findViewById(R.id.etxt_title)).setText("Boats");
        ((TextView) form.findViewById(R.id.etxt_desc)).setText("Sail boats.");
        ((TextView) form.findViewById(R.id.etxt_contact)).setText("me@example.com");
        ((TextView) form.findViewById(R.id.etxt_url)).setText("https://addons.example/boats");
        submit(form, "Your request was sent.");
        assertTrue(form.isFinishing());

        RequestAddonsDetailActivity detail = openRequest("Boats");
        assertEquals(Arrays.asList("Other", "Requesting", "Boats", "Sail boats.", "Link: https://addons.example/boats",
                "0", "BlockSmith"), shown(detail));
        // The contact value is kept in the request's item but is not one of the shown fields.
        assertEquals("me@example.com", detail.item.get("contact"));
    }

    @Test
    public void withoutAStatusOrLikeCountTheRequestStillShows() {
        // This item has no category, description, status or like count, only a title, link and
        // user.
        HashMap item = new HashMap();
        item.put("title", "Boats");
        item.put("url", "https://addons.example/boats");
        HashMap user = new HashMap();
        user.put("username", "Noah");
        item.put("user", user);
        Activity detail = Robolectric.buildActivity(RequestAddonsDetailActivity.class,
                new Intent(app, RequestAddonsDetailActivity.class).putExtra("ITEM", item)).setup().get();
        // subList(1, 7) skips the category; the missing status shows as Requesting, the
        // description as empty and the like count as 0.
        assertEquals(Arrays.asList("Requesting", "Boats", "", "Link: https://addons.example/boats", "0", "Noah"),
                shown(detail).subList(1, 7));

        HashMap status = new HashMap();
        // A lowercase label done is shown as Done.
        status.put("label", "done");
        item.put("status", status);
        detail = Robolectric.buildActivity(RequestAddonsDetailActivity.class,
                new Intent(app, RequestAddonsDetailActivity.class).putExtra("ITEM", item)).setup().get();
        assertEquals("Done", text(detail, R.id.txt_status));
    }

    @Test
    public void remoteConfigHidesTheRequestRow() {
        RemoteConfigConsole.set("addon_request_hidden", "1");
        View row = main().findViewById(R.id.option_request);
        // The check waits until the config value reads 1, so the visibility assertion does not
        // race the update.
        waitFor(() -> FirebaseRemoteConfig.getInstance().getDouble("addon_request_hidden") == 1);
        // The pause and resume give MainActivity a lifecycle pass after the value is in, and the
        // row is then expected to be GONE.
        mainController.pause().resume();
        assertEquals(View.GONE, row.getVisibility());
    }

    @Test
    public void aRatingGivenOnTheAddonPageReachesTheCard() {
        RequestAddonsDetailActivity detail = openRequest(CASTLE);
        View card = ((ViewPager) detail.findViewById(R.id.container)).getChildAt(0);
        card.findViewById(R.id.btn_more).performClick();
        Intent opened = nextStarted(detail);
        AddonDetailActivity page = Robolectric.buildActivity(AddonDetailActivity.class, opened).setup().get();
        // The add-on page is marked as not the task root, since it was opened from the request
        // card.
        shadowOf(page).setIsTaskRoot(false);

        // The add-on page takes a rating from its reviews (4 and 2 average 3) and hands it back on Close.
        page.findViewById(R.id.review_form).performClick();
        Intent reviews = nextStarted(page);
        // A count of 2 and a total of 6.0 average 3.0, so three stars are expected on the card.
        shadowOf(page).receiveResult(reviews, Activity.RESULT_OK, rating("5", 2, 6.0));
        page.findViewById(R.id.btn_close).performClick();
        // Robolectric does not route one activity's result to another, so the page's result code
        // and intent are delivered to the detail by hand.
        shadowOf(detail).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(() -> stars(card).equals(Arrays.asList(true, true, true, false, false)));
    }
}
