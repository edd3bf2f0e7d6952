/*
 * Opens ReviewActivity the way a user does, by tapping a card's stars on MainActivity, optionally
 * with a signed-in user written to shared preferences first. The tests then check the paged list
 * and its ad rows, the user's own review, the blocked banner, posting a review, the character
 * counter and a creator's reply. openReviews keeps the activity's controller in a field, so a test
 * can take the screen through pause, stop and destroy. Rows are read through the RecyclerView's
 * view holders, and review data through the adapter's item maps. A "user" entry in those maps
 * gives the user name, and ad rows have none.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.modsforminecraft.mcpeaddons.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reviews of an add-on, opened from its card in the list (Racing Cars: 7 reviews, created by u1)
 * against the API stand-in.
 */
public class ReviewTest extends AppTestBase {
    /**
     * Set by each openReviews call; leavingTheReviewsEndsTheirAdRetries uses it to destroy the
     * activity.
     */
    private ActivityController<ReviewActivity> reviewsController;

    /** Signs userid in as a sign-in leaves it (none for null), then taps the reviews of the card titled title. */
    private ReviewActivity openReviews(String userid, String title) {
        // A null userid leaves the preferences untouched, so the screen opens signed out. Both
        // writes use commit, which stores them before MainActivity is built and reads them.
        if (userid != null) {
            app.getSharedPreferences("PREF_MCPE_ADDONS", 0).edit().putString("LOGIN_PROVIDER", "google").commit();
            app.getSharedPreferences("NETWORK_PREF", 0).edit().putString("PREF_USERID", userid).commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        RecyclerView cards = main.findViewById(R.id.gv_list);
        // A one-element array lets the lambda hand the found card out, since a captured local must
        // stay effectively final.
        View[] card = new View[1];
        // The card may be off screen. Each pass checks the visible children for the title and
        // scrolls 100 px further only when none matched, until the card appears.
        waitFor(() -> {
            for (int i = 0; i < cards.getChildCount(); i++) {
                View name = cards.getChildAt(i).findViewById(R.id.txt_title);
                if (name != null && texts(name).contains(title)) {
                    card[0] = cards.getChildAt(i);
                }
            }
            if (card[0] == null) {
                cards.scrollBy(0, 100);
            }
            return card[0] != null;
        });
        card[0].findViewById(R.id.review_images).performClick();
        Intent intent;
        // Intents are taken in start order until the one naming ReviewActivity, so any other
        // activity started by the tap is passed over.
        do {
            intent = nextStarted(main);
        } while (!intent.getComponent().getClassName().equals(ReviewActivity.class.getName()));
        reviewsController = Robolectric.buildActivity(ReviewActivity.class, intent).setup();
        ReviewActivity reviews = reviewsController.get();
        // Loading is done once isLoading is false and either rows arrived or the empty view shows.
        // This covers add-ons with no reviews too.
        waitFor(() -> !reviews.isLoading && (reviews.adapter.size() > 0 || reviews.emptyView.getVisibility() == View.VISIBLE));
        return reviews;
    }

    private ReviewActivity openReviews(String userid) {
        return openReviews(userid, "Racing Cars");
    }

    /** The bound row of the adapter's position. */
    private static View row(ReviewActivity reviews, int position) {
        RecyclerView list = reviews.findViewById(R.id.rv_review);
        // A row that is not laid out has no view holder, so this waits until the position is
        // bound.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<Boolean> stars(ViewGroup group) {
        List<Boolean> selected = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            selected.add(group.getChildAt(i).isSelected());
        }
        return selected;
    }

    private static List<String> usernames(ReviewActivity reviews) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < reviews.adapter.size(); i++) {
            // Items are maps, and ad rows have no "user" entry, so only review rows add a name.
            Map user = (Map) reviews.adapter.getItem(i).get("user");
            if (user != null) {
                names.add((String) user.get("username"));
            }
        }
        return names;
    }

    @Test
    public void listsReviewsPagedAsYouScroll() throws Exception {
        ReviewActivity reviews = openReviews(null);
        // The first page: 5 reviews, newest first, with an ad row before each odd one.
        assertEquals(Arrays.asList("Alex", "CreeperFan", "Mina", "Spammy", "Noah"), usernames(reviews));
        // Seven adapter items hold five names; the two extra items are the ad rows.
        assertEquals(7, reviews.adapter.size());
        View first = row(reviews, 0);
        // The row's texts in layout order: user name, date, then review text.
        List<String> shown = texts(first);
        assertEquals("Alex", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).contains("2024"));
        assertEquals("Best car add-on, the sports car is great.", shown.get(2));
        // The five star views are the children of the first star's parent. All five selected means
        // a rating of 5.
        assertEquals(Arrays.asList(true, true, true, true, true), stars((ViewGroup) first.findViewById(R.id.img_review_1).getParent()));
        // A reader sees the creator's reply under the review.
        View reply = first.findViewById(R.id.developer_response);
        assertEquals(View.VISIBLE, reply.getVisibility());
        List<String> replyTexts = texts(reply);
        assertEquals(Arrays.asList("Developer Response", "Thanks! More cars are coming."), Arrays.asList(replyTexts.get(0), replyTexts.get(2)));
        assertTrue(replyTexts.get(1), replyTexts.get(1).contains("2024"));
        assertEquals(View.GONE, reviews.findViewById(R.id.blocked_view).getVisibility());

        // Scrolling to the end loads the next page from start=5; a page with none ends the list.
        RecyclerView list = reviews.findViewById(R.id.rv_review);
        // Showing the last item asks for the next page. After it the list holds 10 items, 7 of
        // them reviews.
        list.scrollToPosition(reviews.adapter.size() - 1);
        waitFor(() -> reviews.adapter.size() == 10 && !reviews.isLoading);
        // A second scroll to the end makes the request that returns nothing; endReached then stops
        // further loads.
        list.scrollToPosition(reviews.adapter.size() - 1);
        waitFor(() -> reviews.endReached && !reviews.isLoading);
        assertEquals(Arrays.asList("Alex", "CreeperFan", "Mina", "Spammy", "Noah", "Lea", "Sam"), usernames(reviews));

        // Pulling to refresh starts again from the first page.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(reviews.findViewById(R.id.refresh))).onRefresh();
        // Refresh clears endReached and replaces the list with the first page's 7 items instead of
        // adding to the 10 already held.
        waitFor(() -> !reviews.endReached && !reviews.isLoading && reviews.adapter.size() == 7);
        assertEquals(View.GONE, reviews.emptyView.getVisibility());
    }

    @Test
    public void leavingTheReviewsEndsTheirAdRetries() {
        ReviewActivity reviews = openReviews(null);
        // No ad fills, so the ad rows poll for one until the screen is destroyed.
        assertTrue(reviews.adapter.adHandler.hasMessages(0));
        // Destroying the activity must leave no retry message with what 0 queued on the adapter's
        // handler.
        reviewsController.pause().stop().destroy();
        assertFalse(reviews.adapter.adHandler.hasMessages(0));
    }

    @Test
    public void anAddonWithoutReviewsShowsTheEmptyText() {
        // This add-on has no reviews, so openReviews returns once the empty view shows.
        ReviewActivity reviews = openReviews(null, "Realistic Water");
        assertEquals(0, reviews.adapter.size());
        assertEquals(View.VISIBLE, reviews.emptyView.getVisibility());
    }

    @Test
    public void fillsTheSignedInUsersOwnReview() {
        // u3 has a review of this add-on, so the input and the star row are filled from it: 4 of 5
        // stars selected. The list still holds the same 7 items.
        ReviewActivity reviews = openReviews("u3");
        assertEquals("Fun, but the cars are a bit slow uphill.", reviews.reviewInput.getText().toString());
        assertEquals(Arrays.asList(true, true, true, true, false), stars(reviews.findViewById(R.id.review_images)));
        assertEquals(7, reviews.adapter.size());
    }

    @Test
    public void blockedStates() {
        // u5's block state comes with an end date, so the banner opens showing it.
        ReviewActivity reviews = openReviews("u5");
        View banner = reviews.findViewById(R.id.blocked_view);
        TextView text = reviews.findViewById(R.id.blocked_text);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(text.getText().toString(), text.getText().toString().matches("You can write reviews again after .*2033\\."));

        // blocked_until wins over blocked; blocked alone shows the lasting ban.
        Map<String, Object> state = new HashMap<>();
        state.put("blocked", true);
        // updateBlockedState takes a plain map. With only blocked set to true, it shows the
        // lasting-ban text.
        reviews.updateBlockedState(state);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("You can no longer write reviews.", text.getText().toString());
        // Once blocked_until is present, even as 0, the banner hides although blocked is still
        // true.
        state.put("blocked_until", 0);
        reviews.updateBlockedState(state);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void writesAReview() {
        ReviewActivity reviews = openReviews("u1");
        ((ViewGroup) reviews.findViewById(R.id.review_images)).getChildAt(3).performClick();
        // Six lines, one more than the fold limit of 5, so this review must fold.
        String text = "Great cars.\nThe truck is slow.\nThe bus is big.\nThe taxi is yellow.\nThe jeep jumps.\nThe van too.";
        reviews.reviewInput.setText(text);
        reviews.findViewById(R.id.btn_send).performClick();
        // The new review comes first in the list. The wait ends when the first name is the
        // signed-in user's and loading has stopped.
        waitFor(() -> usernames(reviews).size() > 0 && usernames(reviews).get(0).equals("BlockSmith") && !reviews.isLoading);

        // The new review is listed first; its long text folds to 5 lines with More, which unfolds it.
        View first = row(reviews, 0);
        TextView desc = first.findViewById(R.id.txt_review_desc);
        View more = first.findViewById(R.id.btn_review_desc_more);
        // The More button's visibility is set after the row binds, so the test waits for it
        // instead of checking at once.
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(text, desc.getText().toString());
        // A folded review is capped at 5 lines; after More, Integer.MAX_VALUE removes the cap.
        assertEquals(5, desc.getMaxLines());
        more.performClick();
        assertEquals(Integer.MAX_VALUE, desc.getMaxLines());
        // Tapping the star child at index 3 (zero-based) gave a 4-star review.
        assertEquals(Arrays.asList(true, true, true, true, false), stars((ViewGroup) first.findViewById(R.id.img_review_1).getParent()));

        // Back hands the add-on's new rating to the page: 8 ratings summing to 31.
        reviews.findViewById(R.id.btn_left).performClick();
        // btn_left finishes with RESULT_OK and a result carrying the add-on id and a RATE map.
        assertEquals(ReviewActivity.RESULT_OK, shadowOf(reviews).getResultCode());
        Intent result = shadowOf(reviews).getResultIntent();
        assertEquals("1", result.getStringExtra("EXTRA_ADDON_ID"));
        Map rate = (Map) result.getSerializableExtra("RATE");
        // 8 ratings: the 7 before plus this one. If they sum to 31, the raw quotient 31 / 8 =
        // 3.875 lies outside 3.88 ± 0.001, so the average must arrive rounded to two places.
        assertEquals(8, rate.get("count"));
        assertEquals(3.88, ((Number) rate.get("avg")).doubleValue(), 0.001);
    }

    @Test
    public void counterFormats() {
        ReviewActivity reviews = openReviews(null);
        TextView counter = reviews.findViewById(R.id.tv_limit_review);
        // The counter reads "length / 300" and updates as the input changes.
        assertEquals("0 / 300", counter.getText().toString());
        reviews.reviewInput.setText("Nice cars!");
        assertEquals("10 / 300", counter.getText().toString());
        // Below the limit the counter carries no color span.
        assertEquals(0, ((Spanned) counter.getText()).getSpans(0, 10, ForegroundColorSpan.class).length);
        // At the limit the count turns red; typing is not cut.
        reviews.reviewInput.setText(new String(new char[300]).replace('\0', 'a'));
        assertEquals("300 / 300", counter.getText().toString());
        // The span starts at the count itself; at 300 the text is still whole, so the limit only
        // colors the counter.
        ForegroundColorSpan[] red = ((Spanned) counter.getText()).getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(0xffd0021b, red[0].getForegroundColor());
    }

    @Test
    public void aCreatorRepliesToAReview() {
        ReviewActivity reviews = openReviews("u1");
        reviews.findViewById(R.id.btn_right).performClick();
        // Tapping reply with no review selected only shows this error toast.
        assertEquals("Could not send the response.", lastToast());

        // Selecting a review shows its response input, filled with the reply it has.
        View first = row(reviews, 0);
        // The tap selects the row because u1 created the add-on.
        first.performClick();
        // The row is looked up again because selecting may rebind the position to a different
        // view.
        EditText input = row(reviews, 0).findViewById(R.id.developer_response_input);
        waitFor(() -> input.getVisibility() == View.VISIBLE);
        assertEquals("Thanks! More cars are coming.", input.getText().toString());
        input.setText("Thanks, Alex! A truck is next.");
        reviews.findViewById(R.id.btn_right).performClick();
        // The wait also needs the list back at 7 items, so the reply's reload has finished before
        // the row is read.
        waitFor(() -> "Reply sent to Alex.".equals(lastToast()) && !reviews.isLoading && reviews.adapter.size() == 7);

        View replied = row(reviews, 0);
        assertEquals(View.VISIBLE, replied.findViewById(R.id.developer_response).getVisibility());
        assertEquals(Arrays.asList("Developer Response", "Thanks, Alex! A truck is next."),
                Arrays.asList(((TextView) replied.findViewById(R.id.txt_username_developer)).getText().toString(),
                        ((TextView) replied.findViewById(R.id.txt_review_desc_developer)).getText().toString()));
    }

    @Test
    public void onlyACreatorSelectsAReview() {
        // u2 did not create the add-on, so tapping a row shows no response input and leaves
        // responseInput null.
        ReviewActivity reviews = openReviews("u2");
        row(reviews, 0).performClick();
        waitFor(() -> !reviews.isLoading);
        assertEquals(View.GONE, row(reviews, 0).findViewById(R.id.developer_response_input).getVisibility());
        assertEquals(null, reviews.responseInput);
    }

    @Test
    public void aRecycledRowFoldsOnlyItsOwnLongReview() {
        ReviewActivity reviews = openReviews("u1");
        ((ViewGroup) reviews.findViewById(R.id.review_images)).getChildAt(4).performClick();
        reviews.reviewInput.setText("Great cars.\nThe truck is slow.\nThe bus is big.\nThe taxi is yellow.\nThe jeep jumps.\nThe van too.");
        reviews.findViewById(R.id.btn_send).performClick();
        waitFor(() -> usernames(reviews).size() > 0 && usernames(reviews).get(0).equals("BlockSmith") && !reviews.isLoading);

        // Down the list and back: each review shown folds to 5 lines with More only when it is
        // longer than that, whichever row held the long one before.
        RecyclerView list = reviews.findViewById(R.id.rv_review);
        // 24 steps: 12 scrolls of 120 px down, then 12 back up, so rows are recycled in both
        // directions.
        for (int step = -12; step < 12; step++) {
            list.scrollBy(0, step < 0 ? 120 : -120);
            // Running the main looper lets the scrolled-in rows bind before they are checked.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView desc = list.getChildAt(i).findViewById(R.id.txt_review_desc);
                if (desc == null) {
                    continue;
                }
                // More than 5 lines must fold: maxLines 5 with More visible. Anything shorter gets
                // no cap and a hidden More, whatever the recycled row showed before.
                boolean folded = desc.getText().toString().split("\n").length > 5;
                // The text and its max lines, shown if an assertion fails.
                String shown = desc.getText() + ": " + desc.getMaxLines();
                assertEquals(shown, folded ? 5 : Integer.MAX_VALUE, desc.getMaxLines());
                assertEquals(shown, folded ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.btn_review_desc_more).getVisibility());
            }
        }
    }
}
