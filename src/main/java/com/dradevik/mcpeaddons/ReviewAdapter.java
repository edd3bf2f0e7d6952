/*
 * Binds a list of review maps, with ad placeholder maps mixed in, to a RecyclerView. A row whose
 * map has an "ADS" key uses view type 2 and the native-ad layout; any other row uses type 0 and
 * the long-review layout. Each holder keeps its subviews in a table keyed by name, filled in
 * onCreateViewHolder and read in onBindViewHolder. Binding the last row calls the
 * OnLastItemListener so the owner can fetch more. An ad row either shows an ad AdManager already
 * has or polls for one through loadAdInto on adHandler. The context must be a ReviewActivity,
 * because long presses and selection reach its addonId and responseInput.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import utils.ObjectConverter;
import utils.LogUtils;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    /**
     * -1 means no row is selected, so every row hides its response input until a tap while
     * selectable is true.
     */
    private int selectedPosition = -1;
    /**
     * True for the add-on's creators: a tap on a review selects it and shows its response input.
     */
    public boolean selectable;
    private final Context context;
    /**
     * Stays null when none was given, and onLastItemReached then does nothing.
     */
    AddonListAdapter.OnLastItemListener listener;
    private final LayoutInflater inflater;
    /**
     * Each map is either a review, with keys user, rate, time, text and response, or an ad
     * placeholder, with key ADS and an optional IDX.
     */
    private final ArrayList<HashMap> items;
    /**
     * Runs the ad retries, each under its container as token. ReviewActivity drops them all at
     * its onDestroy.
     */
    final Handler adHandler = new Handler(Looper.getMainLooper());

    /**
     * Items start empty. addItems and clearItems don't notify the RecyclerView, so the owner must
     * call a notify method after using them.
     */
    public ReviewAdapter(Context context, AddonListAdapter.OnLastItemListener listener) {
        if (listener != null) this.listener = listener;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    private void onLastItemReached() {
        if (listener != null) {
            LogUtils.log(LogUtils.getTag(), "Last Item viewd...... listener called..");
            listener.onLastItemReached();
        }
    }

    /**
     * An ad item holding AMAZONADS_ITEM shows that AdLayout. Otherwise ADMOB_ITEM is taken as a
     * UnifiedNativeAd, and AdManager fills it into a newly inflated unified-ad view. The container
     * is made visible and emptied first, so a recycled container never shows two ads.
     */
    private void addAdView(final ViewGroup adContainerLayout, Map adItem) {
        adContainerLayout.setVisibility(View.VISIBLE);
        adContainerLayout.removeAllViews();
        Object adItemObject = adItem.get("ADMOB_ITEM");
        boolean isAmazon = adItem.containsKey("AMAZONADS_ITEM");
        if (isAmazon) {
            // Android lets a view have only one parent, so this AdLayout leaves the container
            // it was last bound to.
            AdLayout amazonAdView = (AdLayout) adItem.get("AMAZONADS_ITEM");
            if (amazonAdView.getParent() != null) {
                ((ViewGroup) amazonAdView.getParent()).removeView(amazonAdView);
            }
            adContainerLayout.addView(amazonAdView);
            LogUtils.log(LogUtils.getTag(), "ADS] AmazonNativeAds added ");
        } else {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd) adItemObject;
            final UnifiedNativeAdView curAdView =
                    (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
            LogUtils.log(LogUtils.getTag(), "DBG NATIVE ADS (Unified Ad)" + nativeAd + " :: " + curAdView);
            if (curAdView != null) {
                AdManager.getInstance().populateNativeAdView(nativeAd, curAdView);
                adContainerLayout.addView(curAdView);
            }
        }
    }

    /**
     * Stars 1 to rate are selected and the rest are not: rate 3 selects stars 1 to 3 and clears 4
     * and 5. A rate of 0 or less selects none, and 5 or more selects all. The stars are disabled
     * so they only display the rating.
     */
    private void setRatingStars(ReviewViewHolder holder, int rate) {
        for (int i = 1; i <= 5; i++) {
            String key = "img_rate_" + i;
            ImageView imageView = holder.getView(key, ImageView.class);
            imageView.setEnabled(false);
            View rateView = holder.getView(key, ImageView.class);
            rateView.setSelected(i - 1 < rate);
        }
    }

    public void addItems(List<HashMap> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        this.items.clear();
    }

    public int size() {
        return items.size();
    }

    public HashMap getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        Log.e("ReviewAdapter", "getItemCount: " + items.size());
        return items.size();
    }

    /**
     * Returns 2 for ad placeholders and 0 for reviews; onCreateViewHolder treats any type other
     * than 0 as an ad row.
     */
    @Override
    public int getItemViewType(int position) {
        HashMap map = this.items.get(position);
        return map.containsKey("ADS") ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, final int position) {
        // Binding the last position fires the last-item listener before the row is filled. With 20
        // items, position 19 fires it, so the next page can load as the user reaches the end.
        if (getItemCount() <= position + 1) {
            onLastItemReached();
        }
        HashMap map = getItem(position);
        if (getItemViewType(position) == 2) {
            Log.e("ReviewAdapter", "onBindViewHolder: " + getItemViewType(position));
            // IDX chooses which native ad this placeholder asks AdManager for; without it index 0
            // is requested.
            int idx = (map.containsKey("IDX") ? (int) map.get("IDX") : 0);
            HashMap adItem = AdManager.getInstance().getNativeAdsInfo(this.context, idx);
            // With no ad ready, the container stays hidden and loadAdInto polls until one arrives.
            if (adItem == null) {
                FrameLayout adLayout = holder.getView("ads_container", FrameLayout.class);
                adLayout.setVisibility(View.GONE);
                this.loadAdInto(adLayout, idx);
            } else {
                final FrameLayout adContainerLayout = holder.getView("ads_container", FrameLayout.class);
                // Cancels any retry still pending for this recycled container, so a retry can't
                // later replace the ad shown now with another placeholder's ad.
                adHandler.removeCallbacksAndMessages(adContainerLayout);
                addAdView(adContainerLayout, adItem);
            }
        } else {
            // Every review field below is set only when the map has a user with a profile_picture
            // map holding a url; a review without these leaves the row's views as they were.
            Map user = (Map) map.get("user");
            if (user != null && user.containsKey("profile_picture")) {
                Map profilePic = (Map) user.get("profile_picture");
                if (profilePic.containsKey("url")) {
                    String profile_url = profilePic.get("url").toString();
                    holder.getView("img_profile", SimpleDraweeView.class).setImageURI(profile_url);
                    String username = (user.containsKey("username") ? user.get("username").toString() : null);
                    // Set first, so a row reused from another review never keeps that reviewer's
                    // name when this review has no username.
                    holder.getView("txt_username", TextView.class).setText("Unknown");
                    if (username != null) {
                        holder.getView("txt_username", TextView.class).setText(username);
                    }
                    // rate and time must be stored as Integer objects because of the casts. A
                    // missing rate shows 5 stars, and a missing time passes 0.
                    int rate = (map.containsKey("rate") ? (int) map.get("rate") : 5);
                    setRatingStars(holder, rate);
                    Integer time = (Integer) (map.containsKey("time") ? map.get("time") : 0);
                    // time is in seconds: 1600000000 becomes 1600000000000 ms. Multiplying by
                    // 1000L keeps the product in long, since an int product would overflow above
                    // about 2.1 billion.
                    long timeMillis = time * 1000L;
                    String timeTxt = AddonUtils.formatTime(this.context, timeMillis);
                    holder.getView("txt_date", TextView.class).setText(timeTxt);
                    String txt = (map.containsKey("text") ? map.get("text").toString() : null);
                    // Shown while the text is missing, so it replaces the previous review's text
                    // in a recycled view.
                    holder.getView("txt_review", TextView.class).setText("Loading");
                    if (txt != null) {
                        // The text view's plain tag records the collapse state: null until
                        // measured for this review, true while collapsed behind the more button,
                        // and false when shown in full. Its keyed tag holds the review map it was
                        // measured for.
                        TextView txtView = holder.getView("txt_review", TextView.class);
                        txtView.setText(txt);
                        // A recycled view measured for another review is measured again.
                        if (txtView.getTag(R.id.txt_review_desc) != map) {
                            txtView.setTag(null);
                            txtView.setMaxLines(Integer.MAX_VALUE);
                            txtView.setTag(R.id.txt_review_desc, map);
                        }
                        if (holder.findView("btn_review_more") != null) {
                            View moreView = holder.findView("btn_review_more");
                            moreView.setVisibility(View.GONE);
                            // Collapse long reviews to 5 lines once laid out and offer a "more" button
                            txtView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs after layout, so getLineCount reflects the real width.
                                    // With 8 lines the text is capped at 5, the tag becomes true
                                    // and the button shows. With exactly 5 lines it is capped at
                                    // 5, the tag becomes false and there is no button. With 3
                                    // lines the tag becomes false and there is no button.
                                    int lineCount = txtView.getLineCount();
                                    if (txtView.getTag() == null) {
                                        if (lineCount >= 5 && txtView.getMaxLines() == Integer.MAX_VALUE) {
                                            txtView.setMaxLines(5);
                                            if (lineCount > 5) {
                                                txtView.setTag(true);
                                                moreView.setVisibility(View.VISIBLE);
                                                moreView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Setting the tag to false keeps the button hidden
                                                        // on later binds of this review in this view.
                                                        txtView.setTag(false);
                                                        txtView.setMaxLines(Integer.MAX_VALUE);
                                                        moreView.setVisibility(View.GONE);
                                                    }
                                                });
                                                return;
                                            } else {
                                                txtView.setTag(false);
                                            }
                                        } else {
                                            txtView.setTag(false);
                                        }
                                    } else {
                                        // Already measured for this review: a collapsed one (true)
                                        // shows the button again, and an expanded or short one
                                        // (false) hides it.
                                        if (((boolean) txtView.getTag()))
                                            moreView.setVisibility(View.VISIBLE);
                                        else moreView.setVisibility(View.GONE);
                                        return;
                                    }
                                    moreView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    // res holds the creator's response map, or null when the review has none. It
                    // drives both the response block and the input prefill below.
                    Map res = null;
                    if (map.containsKey("response")) {
                        holder.findView("developer_response").setVisibility(View.VISIBLE);
                        res = (Map) map.get("response");
                    } else
                        holder.findView("developer_response").setVisibility(View.GONE);
                    // A tap stores the row's current adapter position and rebinds every row, so
                    // the old selection hides its input and the new one shows it.
                    if (selectable) {
                        holder.itemView.setOnClickListener(v -> {
                            selectedPosition = holder.getAdapterPosition();
                            notifyDataSetChanged();
                        });
                    }
                    // A long press reports the reviewer, as the add-on page reports the add-on.
                    holder.itemView.setOnLongClickListener(v -> {
                        Intent intent = new Intent(context, ReportActivity.class);
                        // The userid goes as text: 42 becomes "42", and a missing userid becomes
                        // "null".
                        intent.putExtra("ADDON_ID", ((ReviewActivity) context).addonId);
                        intent.putExtra("REVIEWER_USERID", String.valueOf(user.get("userid")));
                        context.startActivity(intent);
                        return true;
                    });
                    // Only the selected row shows the response input. Other rows hide it and
                    // prefill it with any existing response text.
                    if (position != this.selectedPosition) {
                        holder.findView("developer_response_input").setVisibility(View.GONE);
                        // Cleared first, so a recycled row never keeps another review's draft.
                        holder.getView("developer_response_input", EditText.class).setText(null);
                        if (res != null && res.containsKey("text")) {
                            String responseText = String.valueOf(res.get("text"));
                            holder.getView("developer_response_input", EditText.class).setText(responseText);
                            // Puts the cursor after the prefilled text, at index 12 for a
                            // 12-character response.
                            holder.getView("developer_response_input", EditText.class).setSelection(responseText.length());
                        }
                    } else {
                        // The activity's reply (btn_right) sends this input's text; its tag is the row.
                        holder.findView("developer_response_input").setVisibility(View.VISIBLE);
                        holder.findView("developer_response_input").setTag(position);
                        ((ReviewActivity) context).responseInput = holder.getView("developer_response_input", EditText.class);
                    }
                    if (res != null) {
                        Map user2 = (Map) res.get("user");
                        if (user2 != null) {
                            if (user2.containsKey("profile_picture") && user2.get("profile_picture") != null) {
                                Map pp2 = (Map) user2.get("profile_picture");
                                if (pp2.containsKey("url")) {
                                    String profileUrl2 = String.valueOf(pp2.get("url"));
                                    holder.getView("img_profile_developer", SimpleDraweeView.class).setImageURI(profileUrl2);
                                }
                            }
                            if (user2.containsKey("username")) {
                                String username2 = String.valueOf(user2.get("username"));
                                holder.getView("txt_username_developer", TextView.class).setText(username2);
                            }
                        }
                        // A response title replaces the username set just above: title "Team"
                        // shows "Team Response".
                        if (res.containsKey("title")) {
                            String title = String.valueOf(res.get("title"));
                            holder.getView("txt_username_developer", TextView.class).setText(title + " Response");
                        }
                        if (res.containsKey("text")) {
                            String responseText = String.valueOf(res.get("text"));
                            holder.getView("txt_review_desc_developer", TextView.class).setText(responseText);
                        }
                        if (res.containsKey("updated")) {
                            // updated goes through ObjectConverter.cast to long and is then scaled
                            // from seconds to milliseconds, like the review time.
                            Long updated = (Long) ObjectConverter.cast(res.get("updated"), long.class);
                            updated *= 1000;
                            String timeTxt2 = AddonUtils.formatTime(this.context, updated);
                            holder.getView("txt_time_developer", TextView.class).setText(timeTxt2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers each subview under a name so onBindViewHolder can look it up with getView; a name
     * not registered for the row's type gives null. The last subview, developer_response_input or
     * ads_container, is registered after the branch through pViewer, which holds the row root
     * first and that subview after.
     */
    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReviewViewHolder holder;
        String appendViewKey;
        View pViewer;
        if (viewType == 0) {
            pViewer = this.inflater.inflate(R.layout.item_long_review, parent, false);
            holder = new ReviewViewHolder(pViewer);
            holder.putView("img_profile", pViewer.findViewById(R.id.img_profile));
            holder.putView("txt_username", pViewer.findViewById(R.id.txt_username));
            holder.putView("txt_review", pViewer.findViewById(R.id.txt_review_desc));
            holder.putView("btn_review_more", pViewer.findViewById(R.id.btn_review_desc_more));
            holder.putView("txt_date", pViewer.findViewById(R.id.txt_time));
            holder.putView("img_rate_1", pViewer.findViewById(R.id.img_review_1));
            holder.putView("img_rate_2", pViewer.findViewById(R.id.img_review_2));
            holder.putView("img_rate_3", pViewer.findViewById(R.id.img_review_3));
            holder.putView("img_rate_4", pViewer.findViewById(R.id.img_review_4));
            holder.putView("img_rate_5", pViewer.findViewById(R.id.img_review_5));
            holder.putView("developer_response", pViewer.findViewById(R.id.developer_response));
            holder.putView("img_profile_developer", pViewer.findViewById(R.id.img_profile_developer));
            holder.putView("txt_username_developer", pViewer.findViewById(R.id.txt_username_developer));
            holder.putView("txt_review_desc_developer", pViewer.findViewById(R.id.txt_review_desc_developer));
            holder.putView("txt_time_developer", pViewer.findViewById(R.id.txt_time_developer));
            appendViewKey = "developer_response_input";
            // pViewer now points at the subview, while the holder already keeps the row root as
            // itemView.
            pViewer = pViewer.findViewById(R.id.developer_response_input);
        } else {
            pViewer = this.inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
            holder = new ReviewViewHolder(pViewer);
            appendViewKey = "ads_container";
            pViewer = pViewer.findViewById(R.id.ads_container);
        }
        holder.putView(appendViewKey, pViewer);
        return holder;
    }


    /**
     * Retries on the main looper every 1000 ms until getNativeAdsInfo returns an ad or the reviews
     * screen is destroyed. Each pending retry holds a reference to adLayout; a container bound
     * again drops the retry of its earlier bind.
     */
    public void loadAdInto(final ViewGroup adLayout, final int idx) {
        adHandler.removeCallbacksAndMessages(adLayout);
        // AdManager is asked again on each try, so an ad loaded between tries is picked up. If the
        // ad is ready on the third check, it shows about 2 s after the first call.
        HashMap adItem = AdManager.getInstance().getNativeAdsInfo(this.context, idx);
        if (adItem == null) {
            // Ad not ready yet; retry in a second
            adHandler.postAtTime(() -> loadAdInto(adLayout, idx), adLayout, SystemClock.uptimeMillis() + 1000);

        } else {
            addAdView(adLayout, adItem);
        }
    }

    /**
     * Keeps a row's subviews in a Hashtable keyed by name, filled once per holder in
     * onCreateViewHolder. getView uses Class.cast, so asking for the wrong type throws
     * ClassCastException, while an unknown name returns null.
     */
    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        private Hashtable<String, View> views = new Hashtable<>();

        public ReviewViewHolder(View itemView) {
            super(itemView);
        }

        public View findView(String key) {
            return views.get(key);
        }

        public <T> T getView(String key, Class<T> qClass) {
            return qClass.cast(findView(key));
        }

        public void putView(String key, View view) {
            views.put(key, view);
        }
    }
}
