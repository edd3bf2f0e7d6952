/*
 * Shows one add-on request, passed in as a map under the ITEM extra: its category, status badge,
 * title, description, link, like count and author, plus a swipeable pager of suggested add-ons
 * when there are any. onCreate reads the map, measures the screen, binds the views, fills them
 * through updateUi and then builds the pager, in that order. The like button and the delete option
 * call AddonClient on a worker thread and return to the main thread through handler, with
 * showProgress and dismissProgress around each call. A successful vote edits the shared item map
 * in place, stores it back in the intent as the RESULT_OK result and repaints through updateUi.
 * The more-options menu offers edit and remove to the request's owner and report to everyone else.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.ActivityResultData;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AppBus;
import com.dradevik.mcpeaddons.ReportActivity;
import com.dradevik.mcpeaddons.MessageUtils;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsHelper;
import utils.LogUtils;

public class RequestAddonsDetailActivity extends FragmentActivity {

    public Context context;
    /**
     * Request data keyed by server field names such as id, status, likes, liked_by_me, user and
     * addons. It becomes an empty map when the extra is missing, and votes change it in place.
     */
    public HashMap item;
    public ProgressDialog progressDialog;
    public String requestId;
    /**
     * Set just before finish() when leaving for the edit form, so that finish() does not play its
     * slide-back animation.
     */
    public boolean finishing;

    /**
     * Handler on the main looper. Every network callback and every change to the progress dialog
     * is posted through it, so views are only touched on the UI thread.
     */
    public Handler handler;


    /**
     * Display width in pixels, read in onCreate before setupViewPager needs it to scale images.
     */
    private int screenWidth;
    /**
     * Tallest scaled image height seen so far by computeItemHeight; it starts at 0 and only ever
     * grows.
     */
    private int maxItemHeight;

    private TextView categoryText, statusText, requestTitleText, descriptionText,
            linkText, likeCountText, usernameText;
    private View voteButton, suggestionLayout;
    private ImageView likeImage;
    private SimpleDraweeView profileImage;

    /**
     * Resolved once in onCreate, before updateUi first reads them.
     */
    private int likedColor, defaultLikeColor, responseColor, requestingColor;

    private ViewPager viewPager;
    private SmartTabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_request_addon_detail);
        context = this;
        handler = new Handler(getMainLooper());
        getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);

        likedColor = ContextCompat.getColor(context, R.color.liked_color);
        defaultLikeColor = ContextCompat.getColor(context, R.color.default_liked_color);
        responseColor = ContextCompat.getColor(context, R.color.request_response);
        requestingColor = ContextCompat.getColor(context, R.color.request_requesting);

        LogUtils.log(LogUtils.getTag(), "Init " + item);
        // A missing ITEM extra leaves item null, so containsKey throws NullPointerException. The
        // catch puts in an empty map and shows an error, and the rest of onCreate then runs
        // against that map with requestId still null.
        try {
            item = (HashMap) getIntent().getSerializableExtra("ITEM");
            if (item.containsKey("id")) {
                requestId = String.valueOf(item.get("id"));
            }
        } catch (NullPointerException e) {
            item = new HashMap();
            MessageUtils.showDialog(context, "Cannot load requests. Please try again");
        }

        // The screen width must be known before setupViewPager runs, because it calls
        // computeItemHeight.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        screenWidth = size.x;

        // Order matters: bindViews assigns the view fields that updateUi and setupViewPager later
        // write to.
        bindViews();
        updateUi();
        setupViewPager();

        AnalyticsHelper.getInstance().logEventDetails("Open Request Addons Detail", null);
    }

    /**
     * Looks up every view that updateUi fills, and wires the back button, the more-options button
     * and the vote button.
     */
    private void bindViews() {

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestAddonsDetailActivity.this.finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreOptions();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.request_addon));

        categoryText = findViewById(R.id.txt_addon_category);

        statusText = findViewById(R.id.txt_status);

        requestTitleText = findViewById(R.id.txt_request_title);

        descriptionText = findViewById(R.id.txt_desc);
        linkText = findViewById(R.id.txt_link);

        voteButton = findViewById(R.id.btn_vote);
        voteButton.setOnClickListener(voteClickListener);

        likeImage = findViewById(R.id.img_like_vote);

        likeCountText = findViewById(R.id.txt_like_vote);

        profileImage = findViewById(R.id.img_profile);

        usernameText = findViewById(R.id.txt_username);

        suggestionLayout = findViewById(R.id.layout_suggestion_form);
    }

    /**
     * Builds one AddonSuggestionFragment page for each entry in the item's addons list, gives each
     * page its map under ADDON, and links the pager to the tab strip. With no addons key, the
     * suggestion section is hidden and nothing else is created.
     */
    private void setupViewPager() {
        if (!item.containsKey("addons")) {
            suggestionLayout.setVisibility(View.GONE);
            return;
        }

        viewPager = findViewById(R.id.container);

        tabLayout = findViewById(R.id.tabs);

        ArrayList<HashMap> items = new ArrayList<HashMap>();
        items.addAll((ArrayList<HashMap>) item.get("addons"));

        // All heights are computed first, so maxItemHeight already holds the tallest one when the
        // pager height is fixed below.
        for (HashMap addon : items) {
            computeItemHeight(addon);
        }

        FragmentPagerItems pages = new FragmentPagerItems(context);
        int counter = 0;
        for (HashMap addon : items) {
            Bundle b = new Bundle();
            b.putSerializable("ADDON", addon);
            // Page tags run ADDON_0, ADDON_1 and so on, in list order.
            pages.add(FragmentPagerItem.of("ADDON_" + counter, AddonSuggestionFragment.class, b));
            counter++;
        }

        LogUtils.log(LogUtils.getTag(), "REQUEST DEBUG NATIVE :: " + items.size());

        // force height
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxItemHeight + AddonListAdapter.dpToPxValue(100)));
        // The adapter is attached after the pager has been given a fixed height: the tallest image
        // plus 100dp, so a tallest image of 720px gives 720 plus dpToPxValue(100).
        viewPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), pages));

        // The off-screen limit equals the number of items, so every suggestion fragment stays
        // created once the pager is set up.
        viewPager.setOffscreenPageLimit(items.size());

        tabLayout.setViewPager(viewPager);
    }

    /**
     * Estimates how tall the first image of one suggestion will be on screen, and raises
     * maxItemHeight if it is taller than any seen so far.
     */
    private void computeItemHeight(HashMap addon) {
        // Fallback size used when no image dimensions are given: the screen width minus 50dp, at a
        // 3:1 width-to-height ratio.
        int dummyImageWidth = screenWidth - AddonListAdapter.dpToPxValue(50);
        int dummyImageHeight = dummyImageWidth / 3;

        int width = dummyImageWidth;
        int height = dummyImageHeight;
        if (addon.containsKey("images") && ((ArrayList) addon.get("images")).size() > 0) {
            Map image = (Map) ((ArrayList) addon.get("images")).get(0);

            // Width and height are accepted as Integer, Double or Float. Any other type, or a
            // missing key, leaves the fallback value in place.
            if (image.get("width") instanceof Integer) {
                width = (Integer) image.get("width");
            } else if (image.get("width") instanceof Double) {
                width = ((Double) image.get("width")).intValue();
            } else if (image.get("width") instanceof Float) {
                width = ((Float) image.get("width")).intValue();
            }

            if (image.get("height") instanceof Integer) {
                height = (Integer) image.get("height");
            } else if (image.get("height") instanceof Double) {
                height = ((Double) image.get("height")).intValue();
            } else if (image.get("height") instanceof Float) {
                height = ((Float) image.get("height")).intValue();
            }
        }

        // A height of zero or less skips scaling. On tablets the raw height is divided by the
        // number of 300dp columns that fit, but only when more than one fits: if 300dp is 600px on
        // a 1600px screen, 1600 / 600 = 2, so a 400px image counts as 200.
        if (height > 0) {
            // On phones the image is scaled to the full screen width while keeping its aspect
            // ratio: a 600x400 image on a 1080px screen gives 400 * 1080 / 600 = 720.
            if (!AddonListAdapter.isTablet(context)) {
                height = height * screenWidth / width;
            } else {
                // for tablet
                if (screenWidth / AddonListAdapter.dpToPxValue(300) > 1) {
                    // divide the height by the number of 300dp columns that fit the screen
                    height = (height) / (screenWidth / AddonListAdapter.dpToPxValue(300));
                }
            }
        }

        if (height > maxItemHeight) {
            maxItemHeight = height;
        }
    }

    /**
     * Fills every detail view from item. It runs once from onCreate and again after each
     * successful vote, so it sets colours and selection explicitly for both the liked and unliked
     * states instead of relying on fresh views.
     */
    public void updateUi() {
        // The more-options button is hidden unless AddonClient reports a valid session.
        if (!AddonClient.getInstance().isSessionValid()) {
            findViewById(R.id.btn_right).setVisibility(View.GONE);
        }

        LogUtils.log(LogUtils.getTag(), "Request Addon Details " + item);

        if (item.containsKey("category")) {
            categoryText.setText(AddonUtils.formatCategory(String.valueOf(item.get("category"))));
        } else {
            categoryText.setVisibility(View.GONE);
        }

        // Without a status label the badge shows the default, "Requesting" in its colour.
        if (item.containsKey("status") && ((Map) item.get("status")).containsKey("label")) {
            String label = (String) ((Map) item.get("status")).get("label");
            int statusColor = responseColor;
            if (((Map) item.get("status")).containsKey("color")) {
                // The color value is prefixed with #, so ff8800 becomes #ff8800. Without a color
                // key the response colour is used.
                statusColor = Color.parseColor("#" + (String) ((Map) item.get("status")).get("color"));
            }
            statusText.setBackgroundColor(statusColor);
            statusText.setText(AddonUtils.formatStatus(String.valueOf(label)));
        } else {
            statusText.setBackgroundColor(requestingColor);
            statusText.setText("Requesting");
        }

        if (item.containsKey("title")) {
            requestTitleText.setText(String.valueOf(item.get("title")));
        } else {
            requestTitleText.setText("");
        }

        if (item.containsKey("description")) {
            descriptionText.setText(String.valueOf(item.get("description")));
        } else {
            descriptionText.setText("");
        }

        if (item.containsKey("url")) {
            // If formatting with the localized link template throws, the bare URL is shown
            // instead.
            try {
                linkText.setText(String.format(getString(R.string.request_related_link), String.valueOf(item.get("url"))));
            } catch (Exception e) {
                linkText.setText(String.valueOf(item.get("url")));
            }
        } else {
            linkText.setText("");
        }

        // The count is cast to Integer here, which matches the Integer values the vote handler
        // writes back into the same map.
        if (item.containsKey("likes") && ((Map) item.get("likes")).containsKey("count")) {
            likeCountText.setText(AddonUtils.formatCount(((Integer) ((Map) item.get("likes")).get("count")).intValue(), true));
            // The liked state is shown both by selection and by tinting the heart with
            // SRC_ATOP. The unliked branch resets both, so a repaint after unliking clears the
            // highlight.
            if (item.containsKey("liked_by_me") && (boolean) item.get("liked_by_me")) {
                likeCountText.setTextColor(likedColor);
                likeImage.setSelected(true);
                likeImage.setColorFilter(new PorterDuffColorFilter(likedColor, PorterDuff.Mode.SRC_ATOP));
            } else {
                likeCountText.setTextColor(defaultLikeColor);
                likeImage.setSelected(false);
                likeImage.setColorFilter(new PorterDuffColorFilter(defaultLikeColor, PorterDuff.Mode.SRC_ATOP));
            }
        } else {
            likeCountText.setText("0");
            likeCountText.setTextColor(defaultLikeColor);
            likeImage.setSelected(false);
            likeImage.setColorFilter(new PorterDuffColorFilter(defaultLikeColor, PorterDuff.Mode.SRC_ATOP));
        }

        // Author details are only filled when a user map exists. A missing username clears
        // the text, while a missing picture leaves the image as it was.
        if (item.containsKey("user")) {
            HashMap user = (HashMap) item.get("user");
            if (user.containsKey("profile_picture") && ((Map) user.get("profile_picture")).containsKey("url")) {
                profileImage.setImageURI((String) ((Map) user.get("profile_picture")).get("url"));
            }
            if (user.containsKey("username")) {
                usernameText.setText(String.valueOf(user.get("username")));
            } else {
                usernameText.setText("");
            }
        }
    }

    /**
     * Toggles the current user's like on this request. The liked flag and id are read at click
     * time, the request is sent on a new thread, and the result is applied on the main thread.
     * With no id, the click does nothing.
     */
    private View.OnClickListener voteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean liked = item.containsKey("liked_by_me") && (boolean) item.get("liked_by_me");
            final String id;
            if (item.containsKey("id")) {
                id = String.valueOf(item.get("id"));
            } else {
                id = null;
            }

            if (id != null) {
                showProgress();
                new Thread() {
                    @Override
                    public void run() {
                        // Passing !liked asks the server for the opposite of the current state.
                        AddonClient.getInstance().likeRequest(id, !liked, new AddonClient.ResponseCallback() {
                            @Override
                            public void onResult(final boolean success, String cursor, final Object dataObject) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (success) {
                                            // Unliking removes liked_by_me and decrements the
                                            // stored count, so 5 becomes 4. The likes map is
                                            // changed in place.
                                            if (liked) {
                                                item.remove("liked_by_me");
                                                if (item.containsKey("likes")) {
                                                    HashMap likes = (HashMap) item.get("likes");
                                                    int count = (int) likes.get("count") - 1;
                                                    likes.put("count", count);
                                                    item.put("likes", likes);
                                                }
                                            } else {
                                                // Liking sets the flag, then either starts a new
                                                // likes map at 1 or increments the existing count,
                                                // so 4 becomes 5.
                                                item.put("liked_by_me", true);
                                                HashMap likes;
                                                int count;
                                                if (!item.containsKey("likes")) {
                                                    likes = new HashMap();
                                                    count = 1;
                                                } else {
                                                    likes = (HashMap) item.get("likes");
                                                    count = (int) likes.get("count") + 1;
                                                }
                                                likes.put("count", count);
                                                item.put("likes", likes);
                                            }

                                            // Writing the changed map back into the launching
                                            // intent and setting RESULT_OK hands the updated
                                            // request to the caller when this screen closes.
                                            getIntent().putExtra("ITEM", item);
                                            RequestAddonsDetailActivity.this.setResult(RESULT_OK, getIntent());
                                            updateUi();
                                        } else {
                                            // On failure, the callback's data object is passed on
                                            // as the server's JSON error.
                                            MessageUtils.showError(context, (JSONObject) dataObject);
                                        }
                                        // Runs after either branch, and is posted to the handler
                                        // after the showProgress call made when the button was
                                        // clicked.
                                        dismissProgress();
                                    }
                                });
                            }
                        });
                    }
                }.start();
            }
        }
    };

    /**
     * Asks AddonClient on a worker thread to delete the request identified by requestId. On
     * success it shows a toast and closes the screen; otherwise it reports the JSON error.
     */
    public void deleteRequest() {
        showProgress();

        new Thread() {
            @Override
            public void run() {
                AddonClient.getInstance().updateOrDeleteRequest(requestId, null, true, new AddonClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object dataObject) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    Toast.makeText(context, getString(R.string.toast_delete_done), Toast.LENGTH_SHORT).show();
                                    RequestAddonsDetailActivity.this.finish();
                                } else {
                                    MessageUtils.showError(context, (JSONObject) dataObject);
                                }
                                // This is posted after finish() in the success case as well, so
                                // the dialog is still dismissed while the activity closes.
                                dismissProgress();
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Plays the slide-back animation unless finishing is set, which only happens when leaving for
     * the edit form. The flag is read before super.finish() is called.
     */
    @Override
    public void finish() {
        boolean isFinish = finishing;
        super.finish();
        if (isFinish) {
            return;
        }

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Starts the request form with the current item under EXTRA_INFO, and logs the opening with a
     * from=edit detail.
     */
    public void openEditForm() {
        Intent addonFormIntent = new Intent(context, RequestAddonsFormActivity.class);

        addonFormIntent.putExtra("EXTRA_INFO", item);
        startActivity(addonFormIntent);

        AnalyticsHelper.getInstance().logEventDetails("Open Request Addons Form", new Gson().fromJson("{'from':'edit'}", Map.class));
    }

    /**
     * Posted to the main thread, so it runs after any showProgress posted earlier. A dialog is
     * created if none exists yet, so dismiss always has a target, and an IllegalArgumentException
     * is only printed.
     */
    public void dismissProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the dialog may no longer be attached to the window
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the options menu. When the user map has a userid, the current user's id is compared
     * with it: a match offers Edit and Remove, and anything else offers Report. Without a userid,
     * only Report is offered.
     */
    public void showMoreOptions() {
        if (item.containsKey("user") && (item.get("user") instanceof HashMap)) {
            HashMap user = (HashMap) item.get("user");
            if (user.containsKey("userid")) {
                String ownerId = String.valueOf(user.get("userid"));

                MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

                builder.title(R.string.more_option).items(
                        (ownerId != null && AddonClient.getInstance().getUserId().contentEquals(ownerId)) ?
                                new String[]{getString(R.string.edit), getString(R.string.remove)} :
                                new String[]{getString(R.string.report)}
                ).itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        dialog.dismiss();
                        // Choices are matched by their localized text, not by position, so the
                        // same checks work for both menu layouts.
                        if (text.toString().contentEquals(getString(R.string.edit))) {
                            openEditForm();
                            // finishing is set before finish(), so the back animation is not
                            // played over the launch of the form.
                            finishing = true;
                            finish();
                        } else if (text.toString().contentEquals(getString(R.string.remove))) {
                            deleteRequest();
                        } else if (text.toString().contentEquals(getString(R.string.report))) {
                            // requestId comes from the item's id in onCreate; without it there is
                            // nothing to report.
                            if (requestId == null) {
                                Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent reportIntent = new Intent(context, ReportActivity.class);
                            reportIntent.putExtra("REQUEST_ID", requestId);
                            startActivity(reportIntent);
                        }
                    }
                }).show();
                // Returning here skips the fallback dialog below.
                return;
            }
        }

        try {
            // without a known owner only reporting is offered
            new MaterialDialog.Builder(context).title(R.string.more_option).items(
                    new String[]{getString(R.string.report)}
            ).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    dialog.dismiss();
                    if (text.toString().contentEquals(getString(R.string.edit))) {
                        openEditForm();
                        finishing = true;
                        finish();
                    } else if (text.toString().contentEquals(getString(R.string.remove))) {
                        deleteRequest();
                    } else if (text.toString().contentEquals(getString(R.string.report))) {
                        if (requestId == null) {
                            Toast.makeText(context, "Request not found.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Intent reportIntent = new Intent(context, ReportActivity.class);
                        reportIntent.putExtra("REQUEST_ID", requestId);
                        startActivity(reportIntent);
                    }
                }
            }).show();
        } catch (MaterialDialog.DialogException de) {
            // A DialogException while showing the fallback menu is printed, and the menu does not
            // appear.
            de.printStackTrace();
        }

    }

    /**
     * Creates the shared, non-cancelable dialog on first use and shows it. Both steps run on the
     * main thread through handler, in the same order as the matching dismissProgress posts.
     */
    public void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    // the dialog may no longer be attached to the window
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A dialog that is still showing is dismissed before the activity is destroyed, since its
        // window belongs to this activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.log(LogUtils.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        // Every result is also passed to AppBus.postToMain as an ActivityResultData, after the
        // framework's own handling and the log line.
        AppBus.getInstance().postToMain(new ActivityResultData(requestCode, resultCode, data));
    }
}
