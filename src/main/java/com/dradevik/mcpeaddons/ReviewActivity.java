/*
 * Shows one add-on's reviews (EXTRA_ADDON_ID) in a paged list, with an ad slot before every second
 * review of each page, and lets the user rate the add-on with stars and text. Network calls run on
 * new threads, and each result returns through handler to the main thread, where isLoading stops
 * overlapping loads and offset counts the reviews received. A signed-in user's own review is
 * fetched and prefilled before paging starts. Add-on creators can reply to a review via
 * SendInfoThread, which reloads the list on success. A rating sent from here is returned to the
 * caller by finish.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.LogUtils;
import utils.ObjectConverter;
import utils.JsonConverter;

public class ReviewActivity extends Activity {

    /**
     * Set when a page comes back empty; reloadReviews clears it.
     */
    public boolean endReached;
    public boolean isLoading;
    /**
     * Stays -1 until a reply succeeds. SendInfoResultRunnable then stores the replied review's
     * adapter position here, and loadNextReviews turns it into a larger page size for the reload.
     */
    public int limit = -1;
    /**
     * Counts reviews received so far, without ad slots; it is sent as start only when above 0.
     */
    public int offset;

    public String addonId;
    public int rating;
    public ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView reviewList;
    public ReviewAdapter adapter;
    public View emptyView;
    /**
     * Holds the add-on's rating map from the last successful send; it is null until then, and
     * finish returns it only if it is set.
     */
    public HashMap ratings;
    private RelativeLayout ratingImagesLayout;
    private ArrayList<ImageView> starViews;
    private View inputForm;
    public TextView limitText;
    public EditText reviewInput;
    public Button rightButton;
    public long maxLength;
    public Context context;
    public Handler handler;
    /**
     * After a one-second delay this shows the spinner and reloads. reloadReviews returns as soon
     * as the fetch thread starts, so the spinner is cleared right away here; the load callbacks
     * also clear it if it is still on.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        swipeRefresh.postDelayed(() -> {
            swipeRefresh.setRefreshing(true);
            reloadReviews();

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000l);
    };
    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            sendReply();
        }
    };
    public void sendReply(){

        // No code in this class assigns responseInput. Until another class sets it, tapping send
        // only shows an error toast.
        if(responseInput == null){

            Toast.makeText(context,  getString(R.string.error_developer_response), Toast.LENGTH_SHORT).show();
            return;
        }

        String responseText = String.valueOf(responseInput.getText());
        // The reply box's tag must hold the adapter position of the review being answered; that
        // item supplies the user id to reply to.
        int position = (int) responseInput.getTag();
        HashMap map = adapter.getItem(position);

        showProgress();

        // On success the thread's position is copied into limit before the list reloads.
        new SendInfoThread(this, map, responseText, position).start();
    }
    private Button sendButton;
    public EditText responseInput;

    private View.OnClickListener starClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            setRating(position);
        }
    };
    /**
     * Runs across pages, so each ad slot gets the next IDX: two pages of four reviews give IDX 0,
     * 1, then 2, 3.
     */
    private int adIndex = 0;
    private void setupStars()
    {
        starViews = new ArrayList<ImageView>();
        int len  = ratingImagesLayout.getChildCount();
        // Each star's tag is its child index plus one, counted over all children, so star tags run
        // 1..n only when the layout holds nothing but the stars.
        for(int i =0 ;i < len; ++i){
            if(ratingImagesLayout.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) ratingImagesLayout.getChildAt(i);
                star.setTag(i + 1);
                star.setOnClickListener(starClickListener);
                starViews.add(star);
            }
        }
    }

    private void setupViews() {

        findViewById(R.id.btn_left).setOnClickListener(v -> {
            finish();
        });

        TextView titleText = findViewById(R.id.txt_title);
        titleText.setText(getString(R.string.review));

        reviewList = findViewById(R.id.rv_review);
        reviewList.setLayoutManager(new LinearLayoutManager(this));

        // The adapter calls this when its last item is shown. It loads the next page, which does
        // nothing while another load runs.
        adapter = new ReviewAdapter(context, () -> {
            loadNextReviews();

            if(!endReached && context instanceof MainActivity){

                MainActivity activity = (MainActivity)context;
                if(activity.getCurrentPage() == 0){

                    LogUtils.info(LogUtils.getTag(), "Last Item Viewed.. Reload Ads category");
                    com.dradevik.mcpeaddons.AdManager.getInstance().reloadAdsIfNeeded(context);
                }
            }
        });
        reviewList.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.dialog_sort_selected);
        // On tablets the list width is set to 70% of the screen in landscape when the screen is at
        // least 1024 px wide, and to 90% otherwise; for example, 1280 px gives 896 px. The
        // LayoutParams object is changed in place during onCreate, before the first layout.
        if(MyApplication.isTablet(context)) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            ViewGroup.LayoutParams params = swipeRefresh.getLayoutParams();
            if(MyApplication.isLandscape(context) && width >= 1024) {

                params.width = Math.round(width * .7f);
            }
            else {
                params.width = Math.round(width * .90f);
            }
        }

        emptyView = findViewById(R.id.txt_empty);
        emptyView.setVisibility(View.GONE);

        //Rating views
        ratingImagesLayout = findViewById(R.id.review_images);
        setupStars();

        // The value 300 stays only if reading the remote value throws.
        maxLength = 300;
        try {
            maxLength = FirebaseRemoteConfig.getInstance().getValue("maximum_review_characters_length").asLong();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        limitText = findViewById(R.id.tv_limit_review);
        limitText.setText(Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatCount(0, false), AddonUtils.formatLimit(maxLength, false))));

        reviewInput = findViewById(R.id.etxt_review);
        reviewInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int changed) {
                int count = text.length();
                Spanned html = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format), AddonUtils.formatCount(count, false), AddonUtils.formatLimit(maxLength, false)));
                // The counter switches to the exceed format at the limit, not only past it: with
                // maxLength 300, 300 characters already use it. Typing is not cut off here.
                if(count >= maxLength){

                    html = Html.fromHtml(String.format(context.getString(R.string.review_limit_text_format_exceed), AddonUtils.formatCount(count, false), AddonUtils.formatLimit(maxLength, false)));
                }
                limitText.setText(html);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSendClicked();
            }
        });

        inputForm = findViewById(R.id.input_form);

        blockView = findViewById(R.id.blocked_view);
        blockView.setVisibility(View.GONE);

        setupRightButton();
    }

    /**
     * Sends the stars and the text as the user's review. On success the add-on's new rating is kept
     * in ratings, which finish() returns, and the list is loaded again.
     */
    public void onSendClicked() {
        // Text and rating are read on the main thread before the worker starts, so later edits
        // don't change what is sent.
        final String text = String.valueOf(reviewInput.getText());
        final int rate = rating;
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // The callback may arrive off the main thread, so all UI work is posted to
                // handler.
                AddonClient.getInstance().postReview(addonId, rate, text, (success, cursor, data) -> handler.post(() -> {
                    hideProgress();
                    if (!success) {
                        MessageUtils.showError(context, (JSONObject) data);
                        return;
                    }
                    try {
                        // If the response has no rate object, getJSONObject throws and ratings
                        // keeps its old value, but the list is still reloaded.
                        ratings = (HashMap) JsonConverter.toMap(((JSONObject) data).getJSONObject("rate"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    reloadReviews();
                }));
            }
        }.start();
    }
    private View blockView;
    private void setupRightButton()
    {
        rightButton = findViewById(R.id.btn_right);
        rightButton.setOnClickListener(sendClickListener);
    }
    public void setRating(int rate){
        // Stars whose tag is at most rate are selected: setRating(3) selects tags 1, 2 and 3 and
        // clears the rest, and 0 clears them all.
        rating = rate;

        for(ImageView view : starViews){

            if((int)view.getTag() <= rating)
                view.setSelected(true);
            else
                view.setSelected(false);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_review);

        // context and handler must be set before setupViews and before any load, since both use
        // them.
        this.context = this;
        this.handler = new Handler(this.getMainLooper());

        // Phones are locked to portrait; tablets may rotate.
        if(!MyApplication.isTablet(context))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AdManager.verifyPackage();

        Intent intent = getIntent();
        addonId = intent.getStringExtra("EXTRA_ADDON_ID");
        // Without EXTRA_CREATOR the list stays empty, so the loop below leaves adapter.selectable
        // at the adapter's own value.
        List<HashMap> creators = new ArrayList<HashMap>();
        if(intent.hasExtra("EXTRA_CREATOR")){

            creators = (List<HashMap>) intent.getSerializableExtra("EXTRA_CREATOR");
        }

        setupViews();
        // A creator of the add-on (the signed-in user among EXTRA_CREATOR) selects a review to reply.
        for (HashMap creator : creators) {
            adapter.selectable |= String.valueOf(creator.get("userid")).equals(AddonClient.getInstance().getUserId());
        }

        // With a session, loadMyReview prefills the form and then starts paging; otherwise paging
        // starts at once.
        if (AddonClient.getInstance().isSessionValid()) {
            loadMyReview();
        }
        else {
            loadNextReviews();
        }

        AdManager.loadBannerAd(this);
    }

    @Override
    public void onDestroy(){
        // A showing dialog is dismissed before the window goes away, and pending ad callbacks are
        // dropped so none runs after the activity is destroyed.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        adapter.adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    private void loadMyReview(){

        // This is skipped while another load runs. isLoading is cleared in the posted result
        // before loadNextReviews is called, so that call is not blocked.
        if(!isLoading){
            isLoading = true;
            showProgress();

            new Thread() {
                @Override
                public void run() {

                    HashMap params = new HashMap();
                    // The response's me object, if present, fills the review text and stars.
                    params.put("me", 1);
                    LogUtils.log(LogUtils.getTag(), "Load My Items " + params);

                    AddonClient.getInstance().getAddonReviews(addonId, params, new AddonClient.ResponseCallback() {

                        @Override
                        public void onResult(boolean success, final String cursor, final Object data) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    isLoading = false;
                                    hideProgress();

                                    if (swipeRefresh.isRefreshing()) {
                                        swipeRefresh.setRefreshing(false);
                                    }
                                    if (success) {

                                        try {
                                            if (data instanceof JSONObject) {

                                                Map<String,Object> map = JsonConverter.toMap((JSONObject) data);

                                                if(map.containsKey("me")){

                                                    LogUtils.log(LogUtils.getTag(), "Me Reviewed.." + map.get("me"));
                                                    Map review = (Map)map.get("me");
                                                    if(review.containsKey("text")){

                                                        reviewInput.setText(review.get("text").toString());
                                                    }
                                                    if(review.containsKey("rate")){
                                                        // The parsed rate may be an Integer or a Double: 4.0
                                                        // becomes 4, and any other type leaves 0.
                                                        int rate = 0;
                                                        if(review.get("rate") instanceof Integer){

                                                            rate = (int)review.get("rate");
                                                        }
                                                        else if(review.get("rate") instanceof  Double){

                                                            rate = ((Double)review.get("rate")).intValue();
                                                        }
                                                        setRating(rate);
                                                    }
                                                }
                                                // Paging starts only after a successful JSONObject
                                                // response; on failure the error is shown and no
                                                // page is loaded.
                                                loadNextReviews();
                                            }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {

                                        MessageUtils.showError(context, (JSONObject) data);
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }
    /**
     * Copies each map entry of a page, drops other objects, and inserts an ad slot before every
     * odd-indexed review. With four reviews r0..r3, i=1 inserts at 1 and i=3 inserts at 4 (3 plus
     * one earlier insert), giving r0, ad, r1, r2, ad, r3. The loop bound is the original count, so
     * the inserts don't extend it.
     */
    private void appendReviews(List reviews){

        List<HashMap> items = new ArrayList<HashMap>();
        for(Object object : reviews){
            if(object instanceof  HashMap) {
                HashMap item = new HashMap((HashMap)object);
                items.add(item);
            }
        }
        int count = items.size();
        int added = 0;
        for(int i =0; i < count; ++i){
            if(i % 2 == 1){

                HashMap map = new HashMap();
                map.put("ADS", true);
                map.put("IDX", adIndex);
                // ID is the adapter size before this page is added, plus one, so all ad slots of
                // one page share it.
                map.put("ID", adapter.size() + 1);
                map.put("AD_UNIT_ID", AdFlags.nativeAdUnitId);
                items.add(i + added, map);
                added++;
                adIndex++;
            }
        }

        if(items.size() > 0){
            Log.e("ReviewActivity", "parsingItems: " + reviews.size());
            adapter.addItems(items);
            // The recycled views are cleared, then only the appended tail is reported as changed;
            // it starts at the new item count minus this batch's size.
            reviewList.getRecycledViewPool().clear();
            adapter.notifyItemRangeChanged(adapter.getItemCount() - items.size(), items.size());
        }
    }
    private void showProgress(){

        // Posted to handler, so it can be called from any thread. The dialog is made once and
        // reused, and an exception from showing it on a window that is gone is caught.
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
                }
                catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
                catch (WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
            }
        });
    }
    public void hideProgress(){
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // The dialog is created if it is missing, so dismiss always has an object to
                    // act on. Posting puts show and hide calls from different threads in order on
                    // the main queue.
                    if (progressDialog == null) {

                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }
                catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
                catch (WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
            }
        });
    }
    public void updateBlockedState(Map values){

        try {
            // blocked_until is checked before blocked. A positive value, in seconds, is turned
            // into milliseconds for formatDate, so 60 becomes 60000; 0 or less, including the 0
            // fallback passed to castOrDefault, hides the notice.
            if (values.containsKey("blocked_until")) {

                long blockedUntil = ObjectConverter.castOrDefault(values.get("blocked_until"), long.class, 0l);
                if (blockedUntil > 0l) {

                    blockView.setVisibility(View.VISIBLE);

                    TextView blockText = blockView.findViewById(R.id.blocked_text);

                    String text = getString(R.string.error_blocked_until) + " " + AddonUtils.formatDate(blockedUntil * 1000l) + ".";
                    blockText.setText(text);
                }
                else {

                    blockView.setVisibility(View.GONE);
                }

            }
            else if (values.containsKey("blocked")) {

                // Without blocked_until, the blocked flag alone shows a generic notice; with
                // neither key the notice is hidden.
                if ((boolean) values.get("blocked")) {

                    blockView.setVisibility(View.VISIBLE);

                    TextView blockText = blockView.findViewById(R.id.blocked_text);
                    blockText.setText(getString(R.string.error_blocked));
                }
                else {

                    blockView.setVisibility(View.GONE);
                }
            }
            else {
                blockView.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void finish(){
        // The caller gets a result only after a successful send. The launching intent is reused as
        // result data, and setResult runs before super.finish so the result is delivered.
        if(ratings != null){

            Intent data = getIntent();
            data.putExtra("EXTRA_ADDON_ID", addonId);
            data.putExtra("RATE", ratings);
            setResult(RESULT_OK, data);
        }

        super.finish();
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }
    public void loadNextReviews() {

        if(!isLoading) {
            isLoading = true;
            showProgress();
            final HashMap params = new HashMap();
            // At offset 0 no start is sent, so the first request carries only the optional limit.
            if (offset > 0) {
                params.put("start", offset);
            }

            if (limit > 0) {
                // With limit 20 this sends 30, and with 30 it sends 45; a limit of 15 or less, or
                // of 100 or more, sends no limit at all.
                if(limit > 15 && limit < 100) {
                    // round up to the next multiple of 15
                    params.put("limit", limit / 15 * 15 + 15);
                }
            }
            new Thread() {
                @Override
                public void run() {

                    LogUtils.verbose(LogUtils.getTag(), "Load Next Items " + String.valueOf(params));
                    AddonClient.getInstance().getAddonReviews(addonId, params, new AddonClient.ResponseCallback() {

                        @Override
                        public void onResult(boolean success, final String cursor, final Object data) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    isLoading  = false;
                                    hideProgress();

                                    if (swipeRefresh.isRefreshing()) {
                                        swipeRefresh.setRefreshing(false);
                                    }
                                    if(success) {
                                        try {
                                            if(data instanceof  JSONObject) {

                                                // A response without a reviews array throws here and
                                                // is caught below, so offset, endReached and the
                                                // empty view stay unchanged.
                                                List reviews = JsonConverter.toList(((JSONObject) data).getJSONArray("reviews"));
                                                appendReviews(reviews);

                                                // offset advances by reviews only, not by inserted
                                                // ad slots; an empty page marks the end.
                                                offset += reviews.size();
                                                if(reviews.size() == 0) {
                                                    endReached = true;
                                                }
                                                try{
                                                    // The whole response map is passed on, because
                                                    // blocked_until and blocked are read from its top
                                                    // level.
                                                    Map addonData = JsonConverter.toMap((JSONObject) data);
                                                    updateBlockedState(addonData);
                                                }
                                                catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }

                                            // Ad slots count toward size, so the empty text shows
                                            // only when the adapter holds nothing at all.
                                            if (adapter.size() == 0) {
                                                setEmptyVisible(true);
                                            }
                                            else {
                                                setEmptyVisible(false);
                                            }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {

                                        MessageUtils.showError(context, (JSONObject) data);
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }
    public void setEmptyVisible(final boolean visible) {
        // Posted, so callers on any thread can use it; emptyView is looked up again if it is still
        // null.
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if(emptyView == null){
                        emptyView = findViewById(R.id.txt_empty);
                    }
                    if(visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resets paging and empties the adapter before asking for the first page. If a load is already
     * running, loadNextReviews returns without making a request.
     */
    public void reloadReviews(){

        endReached  = false;
        offset = 0;
        adapter.clearItems();
        adapter.notifyDataSetChanged();
        loadNextReviews();
    }


}
