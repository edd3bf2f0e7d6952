/*
 * Feeds a RecyclerView with add-on entries held as HashMaps, and turns entries that carry an ADS
 * key into native ad slots. Binding reads each map's images, title, tags or type, stat counts,
 * badge and single download to fill the row. Clicks open the detail or review screen or, when the
 * remote direct-download flag is on, start a download or install a file already downloaded.
 * DownloadManager reports progress through a listener that posts to the main thread and records it
 * in two URL-keyed maps, which binding and updateDownloadProgress read to draw the progress ring.
 * The context must be an Activity, since it is cast to one for the display size and to start
 * screens.
 */
package com.dradevik.mcpeaddons.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.DownloadBundle;
import com.dradevik.mcpeaddons.DownloadManager;
import com.dradevik.mcpeaddons.AdManager;
import com.dradevik.mcpeaddons.MessageUtils;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.modsforminecraft.mcpeaddons.R;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import utils.AnalyticsHelper;
import utils.JsonConverter;
import utils.LogUtils;
import utils.ObjectConverter;

public class AddonListAdapter extends RecyclerView.Adapter<AddonListAdapter.AddonViewHolder>  {

    /**
     * Last reported percent for each download URL. startDownload writes 0, the listener updates
     * it, and the entry is removed when the download ends either way, so a present key means a
     * download this adapter is still tracking.
     */
    final HashMap<String, Integer> downloadProgress = new HashMap<>();
    /**
     * Maps a download URL to the id of the add-on that started it, so the listener can find which
     * row to refresh. The success branch removes it only after that refresh.
     */
    final HashMap<String, String> urlToAddonId = new HashMap<>();

    /**
     * Both callbacks can arrive off the main thread, so each posts its work to mainHandler. The
     * two maps and the row views are then changed only on the main thread from here.
     */
    final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onFinished(boolean success, String url, String filename) {
            mainHandler.post(() -> {

                if(!success) {
                    Toast.makeText(context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                    downloadProgress.remove(url);
                    // Rebinds the row, so the ring goes and the button reads Get again.
                    updateDownloadProgress(urlToAddonId.remove(url), 100);

                } else {
                    // The entry goes before the refresh so that the rebind finds no progress,
                    // hides the ring and lets isInstalled report the finished file.
                    downloadProgress.remove(url);
                    if(urlToAddonId.containsKey(url)) {
                        updateDownloadProgress(urlToAddonId.get(url), 100);
                        urlToAddonId.remove(url);
                    }
                }
            });
        }

        @Override
        public void onProgress(String url, Integer progress) {
            // The map keeps the value even when the row is off screen, so a row bound later still
            // shows the current percent.
            mainHandler.post(() -> {
                downloadProgress.put(url, progress);
                if(urlToAddonId.containsKey(url)) {
                    updateDownloadProgress(urlToAddonId.get(url), progress);
                }
            });
        }
    };

    /**
     * Called each time the last position is bound, which can happen more than once for the same
     * end of the list.
     */
    public static interface OnLastItemListener {
        public void onLastItemReached();
    }

    /**
     * Display width in pixels, read once in the constructor, and used for the thumbnail height
     * math.
     */
    private int screenWidth;
    /**
     * columns is how many entries share the screen width in the thumbnail math, and on tablets it
     * decides whether ad margins apply.
     */
    private int margin, columns;
    /**
     * Entries the adapter shows; positions, view types and id lookups all read this list.
     */
    private final ArrayList<HashMap> addons;
    /**
     * Filled and cleared together with addons.
     */
    private final ArrayList<HashMap> allAddons;
    private final LayoutInflater inflater;

    /**
     * updateDownloadProgress needs this to reach a row's view; while it is null, progress updates
     * are dropped.
     */
    private RecyclerView.LayoutManager layoutManager;

    public final Context context;
    /**
     * Static, so the first adapter built where Play services exist sets it, and later instances
     * see it too. While it is null, direct download is off and ad ratios stay 0.
     */
    private static FirebaseRemoteConfig remoteConfig;

    OnLastItemListener listener;

    /**
     * One dialog shared by showProgressDialog and dismissProgressDialog.
     */
    public ProgressDialog progressDialog;

    /**
     * A null listener leaves the field null, and notifyLastItem then does nothing. The download
     * listener is registered only if direct download is already on when the adapter is built.
     */
    public AddonListAdapter(Context context, int columns, OnLastItemListener listener) {

        if(listener != null) this.listener  = listener;

        this.context = context;

        if (AdManager.getInstance().isGooglePlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addons = new ArrayList<>();
        allAddons = new ArrayList<>();

        this.columns = columns;

        // Throws ClassCastException unless context is an Activity.
        Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        margin = (int) this.context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        // Converts the pixel dimension back to dp with the system density, for example 48 px at
        // density 3 gives 16.
        margin = pxToDp(margin);
        if(isDirectDownloadEnabled()) {
            DownloadManager.getInstance().addAdapterListener(this, downloadListener);
        }
    }

    /**
     * Uses the system density and truncates, so 50 px at density 3 gives 16, not 16.67.
     */
    static public int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public AddonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddonViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                View v = inflater.inflate(R.layout.item_addon, parent, false);
                viewHolder = new AddonViewHolder(v);
                viewHolder.setView("img_thumbnail", v.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_title", v.findViewById(R.id.txt_title));
                // Handle show tags or Type
                viewHolder.setView("layout_types", v.findViewById(R.id.layout_types));
                viewHolder.setView("btn_more", v.findViewById(R.id.btn_more));
                viewHolder.setView("progress_download", v.findViewById(R.id.progress_download));
                viewHolder.setView("form_review", v.findViewById(R.id.review_images));
                viewHolder.setView("txt_review_count", v.findViewById(R.id.txt_review_count));
                viewHolder.setView("txt_download_count", v.findViewById(R.id.txt_download_count));
                viewHolder.setView("img_badge", v.findViewById(R.id.badge_new));

                break;
            case 2:
                default:
                    View adsView = inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
                    viewHolder = new AddonViewHolder(adsView);
                    viewHolder.setView("ads_container", adsView.findViewById(R.id.ads_container));
                    break;
        }
        return viewHolder;


    }

    @Override
    public void onBindViewHolder(final AddonViewHolder holder, int position) {
        // With 20 items, binding position 19 gives 20 <= 20 and calls the listener. This happens
        // again every time that row is rebound.
        if(getItemCount() <= position + 1) {
            notifyLastItem();
        }

        HashMap item = getAddon(position);

        int viewType = getItemViewType(position);
        if(viewType == 2) {
            // IDX picks which loaded native ad belongs to this slot; without it the slot asks for
            // ad 0.
            int idx = item.containsKey("IDX") ? (int)item.get("IDX") : 0;
            HashMap adsMap = AdManager.getInstance().getNativeAdsInfo(context, idx);

            // No ad yet, so the container stays hidden and a one-second retry loop fills it once
            // an ad arrives.
            if (adsMap == null) {
                FrameLayout parent = holder.findViewAs("ads_container", FrameLayout.class  );
                parent.setVisibility(View.GONE);
                bindAdWhenReady(parent, idx);
            } else {
                FrameLayout parent = holder.findViewAs("ads_container", FrameLayout.class  );
                // A recycled container may still have a retry pending from the slot it showed
                // before. Clearing it stops that retry from binding a different ad over this one.
                adHandler.removeCallbacksAndMessages(parent);
                bindAdView(parent, adsMap);
            }
        } else {
            // Set click events
            try {
                // Set view's value
                SimpleDraweeView thumbnail = holder.findViewAs("img_thumbnail", SimpleDraweeView.class);
                // The thumbnail's parent layout takes the click instead, with the item map as its
                // tag for detailClickListener.
                thumbnail.setClickable(false);
                ((RelativeLayout) thumbnail.getParent()).setClickable(true);
                ((RelativeLayout) thumbnail.getParent()).setTag(item);
                ((RelativeLayout) thumbnail.getParent()).setOnClickListener(detailClickListener);
                if (((ArrayList) item.get("images")).size() > 0) {
                    Map info = (Map) ((ArrayList) item.get("images")).get(0);

                    // Missing or non-integer sizes fall back to the screen width by a third of it,
                    // an aspect ratio of 3.
                    int imgW = ObjectConverter.castOrDefault(info.get("width"), Integer.class, screenWidth).intValue();
                    int imgH = ObjectConverter.castOrDefault(info.get("height"), Integer.class, screenWidth /3).intValue();

                    float aspectRatio = (float) imgW / imgH;
                    // Width is the screen less 32 dp, split by columns, less 8 dp. At 1080 px,
                    // density 3 and 2 columns: (1080 - 96) / 2 - 24 = 468. A 1280x720 image (ratio
                    // 1.78) then gives a minimum height of 263.
                    float w = (((float) screenWidth - dpToPxValue(32)) / columns) - dpToPxValue(8);
                    int h = Math.round(w / aspectRatio);
                    thumbnail.setMinimumHeight(h);
                    LogUtils.log(LogUtils.getTag(), "Item.. " + w + ", " + h);
                }
                switch (viewType) {
                    case 0:
                    default:
                        // An addon without images clears the thumbnail a recycled row may still show.
                        String preview = ((ArrayList) item.get("images")).isEmpty() ? null : ((Map) ((ArrayList) item.get("images")).get(0)).get("url").toString();
                        LogUtils.log(LogUtils.getTag(), "Load Image URL (AFTER): " + preview);
                        thumbnail.setImageURI(preview);
                }

            }  catch (NullPointerException ne) {
                ne.printStackTrace();
            }

            holder.findViewAs("txt_title", TextView.class).setText(String.valueOf(item.get("title")));
            // findView returns null for keys never registered in onCreateViewHolder, so these
            // checks pick which optional views the row layout has.
            if(holder.findView("txt_kind") != null) {
                holder.findViewAs("txt_kind", TextView.class).setText(AddonUtils.toDisplayText(String.valueOf(item.get("type"))));
            } else if(holder.findView("layout_types") != null) {
                bindTags(item, holder.findViewAs("layout_types", FlowLayout.class));
            }


            // The More look is set first because a recycled row may still show Open or Get from
            // another add-on. The direct-download branch below overrides it.
            holder.findViewAs("btn_more", Button.class).setOnClickListener(moreClickListener);
            holder.findViewAs("btn_more", Button.class).setTag(item);
            holder.findViewAs("btn_more", Button.class).setText("More");
            if(holder.findView("btn_more_icon") != null) {
                holder.findViewAs("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
            }
            if(holder.findView("btn_more_bg") != null) {
                holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
            }

            // Hidden by default; only the direct-download branch can show it again.
            if(holder.findView("progress_download") != null) {
                holder.findView("progress_download").setVisibility(View.GONE);
            }

            // Direct download applies only to add-ons whose downloads list has exactly one entry.
            if (isDirectDownloadEnabled() && item.containsKey("downloads") && item.get("downloads") instanceof ArrayList && ((ArrayList) item.get("downloads")).size() == 1) {
                if(holder.findView("progress_download") != null) {
                    DonutProgress progress = holder.findViewAs("progress_download", DonutProgress.class);

                    int progressPercent = getDownloadProgress(item);
                    // 0 to 99 means a running download. -1 (nothing tracked) and 100 both hide the
                    // ring.
                    if(progressPercent >= 0 && progressPercent != 100) {
                        progress.setProgress(progressPercent);
                        progress.setVisibility(View.VISIBLE);
                    } else {
                        progress.setVisibility(View.GONE);
                        progress.setProgress(-1);
                    }
                }

                Button addButton = holder.findViewAs("btn_more", Button.class);
                // Installed means the file is on disk and no tracked download for it is running.
                if(isInstalled(item)) {
                    addButton.setText("Open");
                    if(holder.findView("btn_more_icon") != null) {
                        holder.findViewAs("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
                    }
                    if(holder.findView("btn_more_bg") != null) {
                        holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
                    }

                    if(holder.findView("progress_download") != null) {
                        holder.findView("progress_download").setVisibility(View.GONE);
                    }

                } else {
                    addButton.setText("Get");
                    if(holder.findView("btn_more_icon") != null) {
                        holder.findViewAs("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
                    }
                    if(holder.findView("btn_more_bg") != null) {
                        holder.findView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
                    }
                }
            }

            // These defaults stay when stat or any part of it is missing, so the row shows 0
            // counts and no stars.
            Float rating = 0.0f;
            Integer downloadCount = 0;
            Integer reviewCount = 0;
            Integer rateCount = 0;
            Double rateSum = 0.0;
            if (item.containsKey("stat") && item.get("stat") != null) {
                Map stat = (Map) item.get("stat");

                if (stat.containsKey("rate") && stat.get("rate") != null) {
                    Map rateStat = (Map) stat.get("rate");

                    if (rateStat.containsKey("count")) {
                        rateCount = ObjectConverter.cast(rateStat.get("count"), Integer.class);
                    }

                    if (rateStat.containsKey("sum")) {
                        rateSum = ObjectConverter.cast(rateStat.get("sum"), Double.class);
                    }

                    if (rateStat.containsKey("avg")) {
                        rating = ObjectConverter.cast(rateStat.get("avg"), Float.class);
                    }
                }

                if (stat.containsKey("review") && stat.get("review") != null) {
                    Map reviewStat = (Map) stat.get("review");
                    if (reviewStat.containsKey("count")) {
                        reviewCount = ObjectConverter.cast(reviewStat.get("count"), Integer.class);
                    }
                }

                if (stat.containsKey("download") && stat.get("download") != null) {
                    Map downloadStat = (Map) stat.get("download");
                    if (downloadStat.containsKey("count")) {
                        downloadCount = ObjectConverter.cast(downloadStat.get("count"), Integer.class);
                    }
                }
            }

            // The stars and both counts are rewritten on every bind, so a recycled row shows
            // nothing from its last item.
            updateReviewStars(holder, rating);
            RelativeLayout reviewForm = holder.findViewAs("form_review", RelativeLayout.class);
            // The review area carries the item as its tag, and reviewClickListener reads the id
            // and creators from it.
            reviewForm.setClickable(true);
            reviewForm.setOnClickListener(reviewClickListener);
            reviewForm.setTag(item);
            holder.findViewAs("txt_review_count", TextView.class).setText(AddonUtils.formatCount(reviewCount, true));
            holder.findViewAs("txt_download_count", TextView.class).setText(AddonUtils.formatCount(downloadCount, true));
            // Check and show Badges
            if (item.containsKey("badge")) {
                holder.findViewAs("img_badge", ImageView.class).setVisibility(View.VISIBLE);
                try {
                    Map badge = (Map) item.get("badge");
                    holder.findView("img_badge").setSelected(badge.get("type").toString().equalsIgnoreCase("dark"));
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            } else {
                // INVISIBLE keeps the badge's space in the layout, so rows with and without a
                // badge line up the same.
                holder.findViewAs("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only ImageView children count as stars, taken in child order.
     */
    private void updateReviewStars(AddonViewHolder holder, float rating) {
        // Shows the rating through the selected and enabled state of the star images
        RelativeLayout reviewForm = holder.findViewAs("form_review", RelativeLayout.class);
        for(int i =0; i < reviewForm.getChildCount(); i  ++) {
            if(reviewForm.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) reviewForm.getChildAt(i);
                // With 3.5 and five stars, the first three see 3.5, 2.5 and 1.5: selected and
                // disabled. The fourth sees 0.5: selected and enabled. The fifth sees -0.5:
                // unselected and disabled. Enabled therefore marks the partial star.
                if(rating <= 0.0f || rating >= 1.0f) {
                    star.setEnabled(false);
                } else {
                    star.setEnabled(true);
                }
                star.setSelected(rating <= 0.0f ? false: true);
                rating -= 1.0f;
            }
        }
    }



    /**
     * Views are looked up by string key instead of fields, so the add-on row and the ad row share
     * one holder class.
     */
    public static class AddonViewHolder extends RecyclerView.ViewHolder {

        private Hashtable<String, View> views = new Hashtable<>();

        public View findView(String id) {
            return views.get(id);
        }

        /**
         * Class.cast passes null through, so a missing key gives null and not an exception; a view
         * of another type throws ClassCastException.
         */
        public <T> T findViewAs(String id, Class<T> type) {
            return type.cast(findView(id));
        }

        public void setView(String id, View view) {
            views.put(id, view);
        }
        public AddonViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Turns the row button into Open or Get when direct download is on; otherwise, or when a
     * direct action fails, it opens the detail screen.
     */
    private View.OnClickListener moreClickListener = (v) -> {
        HashMap item = (HashMap) v.getTag();
        if(isDirectDownloadEnabled()) {
            String addonId = String.valueOf(item.get("id"));
            if (isInstalled(item)) {
                requestInstall(item);
                return;
            }
            // Only an add-on with one download can be fetched from the list; others go to the
            // detail screen.
            if (item.containsKey("downloads") && item.get("downloads") instanceof ArrayList && ((ArrayList) item.get("downloads")).size() == 1) {
                try {
                    Map download = (Map) ((ArrayList) item.get("downloads")).get(0);
                    downloadAddon(addonId, download);
                    // As on the add-on page, a started download's add-on is saved for the Manage tab.
                    if (downloadProgress.containsKey(String.valueOf(download.get("url")))) {
                        DownloadBundle bundle = new Gson().fromJson(String.valueOf(JsonConverter.toJsonValue(item)), DownloadBundle.class);
                        bundle.addDownloadItemFromMap(download);
                        bundle.save(AddonListAdapter.this.context);
                    }
                    // The rebind shows the ring that the map entry from startDownload now allows.
                    notifyDataSetChanged();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Request code 500 is the same one detailClickListener uses; the review screen uses 600.
        Intent intent = new Intent(AddonListAdapter.this.context, AddonDetailActivity.class);
        intent.putExtra("EXTRA_INFO", item);
        ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 500);
        AnalyticsHelper.getInstance().logOpen("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
    };


    private View.OnClickListener reviewClickListener = (v) -> {
        // A row bound without an item has no tag, and the click is ignored.
        if(v.getTag() == null) return;
        Map info = (Map) v.getTag();
        String addonId = String.valueOf(info.get("id"));
        Intent intent = new Intent(AddonListAdapter.this.context, ReviewActivity.class);
        intent.putExtra("EXTRA_ADDON_ID", addonId);
        // Creators are passed only when the item has them; the extra relies on the value being
        // Serializable.
        if (info.containsKey("creators")) {
            intent.putExtra("EXTRA_CREATOR", (Serializable) info.get("creators"));
        }
        ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 600);
        AnalyticsHelper.getInstance().logOpen("Open Review", new Gson().fromJson("{'from':'adodn item direct'}", Map.class));
    };


    private View.OnClickListener detailClickListener = (v) -> {

        // The tag was set to the item map during binding, and the detail screen gets the whole
        // map.
        HashMap item = (HashMap) v.getTag();

        Intent intent = new Intent(AddonListAdapter.this.context, AddonDetailActivity.class);
        intent.putExtra("EXTRA_INFO", item);
        ((Activity) AddonListAdapter.this.context).startActivityForResult(intent, 500);
        AnalyticsHelper.getInstance().logOpen("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
    };

    public void updateAddon(HashMap newInfo) {
        if(newInfo instanceof HashMap) {
            boolean isExist = addons.contains(newInfo);
            int index = addons.indexOf(newInfo);
            LogUtils.log(LogUtils.getTag(), "UPDATE..." + isExist + " :: " + index);
            for (HashMap item : addons) {
                try {
                    // Matches by id text. Only bookmarked and stat are copied, and only into the
                    // first match. An item or newInfo without id throws here, and the loop moves
                    // on to the next item.
                    if (item.get("id").toString().contentEquals(newInfo.get("id").toString())) {
                        // Updated or add info data here
                        if (newInfo.containsKey("bookmarked")) {
                            item.put("bookmarked", newInfo.get("bookmarked"));
                        }
                        if (newInfo.containsKey("stat")) {
                            item.put("stat", newInfo.get("stat"));
                        }
                        // The whole list is refreshed, since the row's position is not looked up.
                        notifyDataSetChanged();
                        break;
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces only stat.rate of the first item whose id text matches. The stat map is created
     * when it is missing or is not a HashMap.
     */
    public void updateReviewStats(String addonId, HashMap rateStats) {
        if (addonId == null || !(rateStats instanceof HashMap)) return;

        for (HashMap item : addons) {

            // Items without an id are skipped.
            if (!item.containsKey("id")) {
                LogUtils.getTag();
                continue;
            }
            Object id = item.get("id");
            if (id.toString().contentEquals(addonId)) {
                HashMap stat = item.get("stat") instanceof HashMap ? (HashMap) item.get("stat") : new HashMap();
                stat.put("rate", rateStats);
                item.put("stat", stat);
                LogUtils.log(LogUtils.getTag(), "Update Raview Form...INFO :: " + item + " :: " + item.containsKey("stat"));
                notifyDataSetChanged();
                break;
            }
        }
    }

    private void bindTags(Map item, FlowLayout parent) {

        // Clears the tags a recycled row still holds before this item's are added.
        parent.removeAllViewsInLayout();
        parent.setVisibility(View.VISIBLE);
            // A tags key wins over type. Non-map tags are skipped, and a tags value that is not a
            // list leaves the layout visible but empty.
            if (item.containsKey("tags")) {
                LogUtils.log(LogUtils.getTag(), "Tag Make " + item.get("tags"));
                if (item.get("tags") instanceof ArrayList) {
                    for (Object tag : (ArrayList) item.get("tags")) {
                        if (tag instanceof HashMap) {
                            AddonUtils.addTag(context, (HashMap) tag, parent);
                        }
                    }
                }
            } else if (item.containsKey("type")) {
                View typeView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
                TextView txtType = typeView.findViewById(R.id.txt_type);
                String typeText;
                // mcpack and mcworld show localized names; any other type shows its raw text.
                if (item.get("type").toString().contentEquals("mcpack")) {
                    typeText = context.getString(R.string.mcpack);
                } else if (!item.get("type").toString().contentEquals("mcworld")) {
                    typeText = String.valueOf(item.get("type"));
                } else {
                    typeText = context.getString(R.string.mcworld);
                }
                txtType.setText(typeText);
                parent.addView(typeView);
            } else {
                parent.setVisibility(View.GONE);
            }
    }


    public void setLayoutManager(RecyclerView.LayoutManager lm) {
        this.layoutManager = lm;
    }


    public void updateDownloadProgress(String addonId, Integer progress) {

        if(addonId == null) {
            return;
        }
        // Without a layout manager there is no way to reach the row view, so the update is
        // dropped.
        if(layoutManager != null) {
            try {
                int index = indexOfAddon(addonId);
                // 100 rebinds the whole row. The listener removes the URL's entry before calling,
                // so the rebind hides the ring and can switch the button to Open.
                if(progress == 100) {
                    notifyItemChanged(index);
                    return;
                }
                // findViewByPosition gives null for a row not laid out, and the exception is
                // caught. The map still holds the value for the next bind.
                View view = layoutManager.findViewByPosition(index);

                DonutProgress progressBar;
                if((progressBar = (DonutProgress)view.findViewById(R.id.progress_download) )!= null) {
                    progressBar.setProgress(progress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search by id text; gives -1 for a null id or no match.
     */
    private int indexOfAddon(String addonId) {
        if(addonId == null) return -1;
        int index = 0;
        for(HashMap item : addons ) {
            if(item.containsKey("id") && item.get("id").toString().contentEquals(addonId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Appends to both lists without notifying, so the RecyclerView sees the new items only after a
     * notify call.
     */
    public void addAddons(List<HashMap> addons) {
        this.addons.addAll(addons);
        allAddons.addAll(addons);
    }
    public void clearAddons() {
        this.addons.clear();
        allAddons.clear();
    }

    @Override
    public int getItemCount() {
        return addons.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever items shift.
        return position;
    }

    @Override
    public int getItemViewType(int idx) {
        // Any map with an ADS key, whatever its value, is an ad slot.
        if(addons.get(idx).containsKey("ADS")) {
            return 2;
        }
        return 0;
    }

    private void bindAdView(ViewGroup parent, Map adsMap) {
        parent.setVisibility(View.VISIBLE);
        // Clears whatever ad the recycled container held before adding this one.
        parent.removeAllViews();
        Object ads = adsMap.get("ADMOB_ITEM");

        // An Amazon view takes precedence over ADMOB_ITEM when both keys are present.
        if (adsMap.containsKey("AMAZONADS_ITEM")) {
            AdLayout adLayout = (AdLayout) adsMap.get("AMAZONADS_ITEM");
            // The view leaves the container it was last bound to, as a view has one parent.
            if (adLayout.getParent() != null) {
                ((ViewGroup) adLayout.getParent()).removeView(adLayout);
            }
            parent.addView(adLayout);
            LogUtils.log(LogUtils.getTag(), "ADS] AmazonNativeAds added ");
        } else {
            UnifiedNativeAd adItem = (UnifiedNativeAd) ads;
            // A fresh unified view is inflated on every bind and filled from the ad object.
            UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);
            LogUtils.log(LogUtils.getTag(), "DBG NATIVE ADS (Unified Ad)" + ads + " :: " + adView);
            if (adView != null) {
                AdManager.getInstance().populateNativeAdView(adItem, adView);
                parent.addView(adView);
            }
        }


        // Check is device is tablet or not ?
            if(isTablet(context) && columns > 1) {
                // On tablets with more than one column, the first child gets 4 dp on each side (12
                // px at density 3). A child with other layout params, or none, is caught.
                try {
                    int margin = dpToPxValue(4);
                    LogUtils.log(LogUtils.getTag(), "Ads Params " + parent.getChildAt(0).getLayoutParams());
                    FrameLayout.LayoutParams adParams = (FrameLayout.LayoutParams) parent.getChildAt(0).getLayoutParams();
                    adParams.setMargins(margin, margin, margin, margin);
                } catch (ClassCastException ce) {
                    ce.printStackTrace();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

    }

    // Retries every second until the native ad for this slot is available
    public void bindAdWhenReady(ViewGroup parent, int idx) {
        // This keeps posting itself every 1000 ms until getNativeAdsInfo returns a map or the
        // fragment is destroyed. A container bound again drops the retry of its earlier bind.
        adHandler.removeCallbacksAndMessages(parent);
        HashMap adsMap = AdManager.getInstance().getNativeAdsInfo(context, idx);
        if (adsMap == null) {
            // The container is the token, which lets removeCallbacksAndMessages(parent) cancel
            // just this slot's retry.
            adHandler.postAtTime(() -> bindAdWhenReady(parent, idx), parent, SystemClock.uptimeMillis() + 1000L);
        } else {
            bindAdView(parent, adsMap);
        }
    }

    public HashMap getAddon(int idx) {
        // Throws IndexOutOfBoundsException for positions outside addons.
        return addons.get(idx);
    }

    public static int dpToPxValue(int dp) {
        // Uses the system density and truncates, so 8 dp at density 3 gives 24 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Screen size class large (3) or above counts as a tablet
    public static boolean isTablet(Context context) {
        // xlarge (4) also counts as a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    private void showProgressDialog() {
        // Posts to the main thread. The dialog is created once, cannot be cancelled and is reused;
        // an IllegalArgumentException from show is caught.
        mainHandler.post(() -> {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context, R.style.MyTheme);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setCancelable(false);
                }
                progressDialog.show();
            } catch (IllegalArgumentException ne) {
                ne.printStackTrace();
            }
        });
    }

    public void dismissProgressDialog() {
        // Also posted, so a dismiss queued after a show runs after it.
        mainHandler.post(() -> {
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context, R.style.MyTheme);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setCancelable(false);
                }

                progressDialog.dismiss();

            } catch (IllegalArgumentException ne) {
                ne.printStackTrace();
            }
        });

    }

    public void requestInstall(Map addon) {
        String addonId = String.valueOf(addon.get("id"));
        String downloadUrl = null;
        // Without exactly one download the URL stays null, and the path is built from the id and
        // null.
        if (addon.containsKey("downloads") && addon.get("downloads") instanceof ArrayList && ((ArrayList) addon.get("downloads")).size() == 1) {
            try {
                Map download = (Map) ((ArrayList) addon.get("downloads")).get(0);
                if (download.containsKey("url"))
                    downloadUrl = String.valueOf(download.get("url"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String absPath = DownloadManager.getInstance().buildDownloadPath(context, addonId, downloadUrl);
        // true means the permission was just requested, so the install stops and the user has to
        // tap again once it is granted.
        if (AddonDetailActivity.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, AddonDetailActivity.REQUEST_DOWNLOAD_PERMISSION)) {
            LogUtils.log(LogUtils.getTag(), "Permission Requested...");
            Toast.makeText(context, "Please retry after permission granted", Toast.LENGTH_SHORT).show();
            return;
        }


        showProgressDialog();
        // Runs 500 ms later on the main thread, between the dialog's show and its dismiss, which
        // are also posted there.
        mainHandler.postDelayed(() -> {
            installAddon(absPath, addonId);
            dismissProgressDialog();
        }, 500);
    }

    /**
     * Returns true only when the viewer Activity started; a missing file or no app for the intent
     * gives false and a toast.
     */
    public boolean installAddon(String absFile, String addonId) {
        // The file is copied to public storage first, and that copy is the one opened.
        String absPath = AddonDetailActivity.copyToPublicStorage(context, absFile);
        File file = new File(absPath);

        if (file.exists()) {
            String extension = absPath.substring(absPath.lastIndexOf("."));
            Intent intent = null;
            Log.d("__________", "installWithPath: " + context.getPackageName());
            // From Android 7 on, the intent uses a content URI from the FileProvider with the
            // package name plus .provider as authority, along with a read grant. Earlier versions
            // use a file URI and a MIME type built from the path's ending from its last dot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri addonUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        file);

                intent = new Intent(Intent.ACTION_VIEW, addonUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/" + extension);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The interstitial is requested before launch, with the remote launch ratio, or 0.0
            // when remoteConfig is null.
            if (AdFlags.defaultEnabled) {
                double adRatio = 0.0;

                if (remoteConfig != null) {
                    adRatio = remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble();
                }

                AdManager.getInstance()
                        .showInterstitial(context, adRatio, () -> {
                    LogUtils.log(LogUtils.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch");
                });
            }

            try {
                context.startActivity(intent);
                Map<String, String> params = new HashMap<>();
                params.put("addonid", addonId);
                AnalyticsHelper.getInstance().logEvent("Install Addon in List", params);
                return true;
            } catch (ActivityNotFoundException mne) {
                Toast.makeText(context, context.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                AnalyticsHelper.getInstance().logEvent("Install Failed in List", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
            }
        } else {
            Toast.makeText(context, context.getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            AnalyticsHelper.getInstance().logEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
        }
        return false;
    }

    public boolean isDirectDownloadEnabled() {
        // Without remoteConfig, meaning no Play services when an adapter was built, direct
        // download stays off.
        if(remoteConfig != null) {
            return  remoteConfig.getBoolean("enable_direct_download_button_in_list");
        }
        return false;
    }

    private void notifyLastItem() {
        // A null listener makes reaching the end a no-op.
        if(listener != null) {
            LogUtils.log(LogUtils.getTag(), "Last Item viewd...... listener called..");
            listener.onLastItemReached();
        }
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the ad retries, each under its container as token. The fragment drops them all at its
     * onDestroy.
     */
    final Handler adHandler = new Handler(Looper.getMainLooper());

    public static double randomPercent() {
        // A value in [0, 100), from a new Random seeded with nanoTime on each call.
        return  0d + new Random(System.nanoTime()).nextDouble() * 100;
    }

    /**
     * percent is a fraction scaled here to 0..100. 0.25 gives a threshold of 25, so about one call
     * in four returns true; 0 never does, and 1.0 or more always does while ads are enabled.
     */
    public static boolean shouldShowAd(double percent) {
        // Handle Disable Ads when default flags disabled
        if(!AdFlags.defaultEnabled) return false;

        double rand = randomPercent();
        return rand < (percent * 100);
    }


    /*
    * Download Addon Handlers
    * */
    private int getDownloadProgress(Map item) {
        // Gives -1 when the item has no single download URL or no tracked entry; otherwise the
        // last percent.
        String downloadUrl = null;
        if (item.containsKey("downloads") && item.get("downloads") instanceof ArrayList && ((ArrayList) item.get("downloads")).size() == 1) {
            try {
                Map download = (Map) ((ArrayList) item.get("downloads")).get(0);
                if (download.containsKey("url")) {
                    downloadUrl = String.valueOf(download.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(downloadUrl == null || downloadProgress == null) return -1;
        if(downloadProgress.containsKey(downloadUrl)) {
            return downloadProgress.get(downloadUrl);
        }

        return -1;
    }

    public void downloadAddon(String addonId, Map download) {
        // A missing url or md5 becomes null, and startDownload then refuses the download.
        String url = Objects.toString(download.get("url"), null);
        String md5 = Objects.toString(download.get("md5"), null);

        startDownload(addonId, url, md5, null, null);

    }

    /**
     * progress and filename are optional: a null bar is skipped, and a null filename takes the
     * URL's last segment.
     */
    private void startDownload(String addonId, String url, String md5, ProgressBar progress, String filename) {
        LogUtils.log(LogUtils.getTag(), "Direct Download] start " + addonId + " : " + url + " : " + md5);

        double ratio = 0d;
        if(remoteConfig != null) {
            ratio = remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble();
        }

        // The interstitial uses the remote download ratio, or 0 without remoteConfig.
        AdManager.getInstance().showInterstitial(context, ratio, null);

        // Both the URL and the hash are required; the toast reports the hash as invalid either
        // way.
        if (md5 == null || url == null) {
            Log.d("111", "downloadWithUrl: INVALID_HASH");
            Toast.makeText(context, context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        String downloadsPath = DownloadManager.getInstance().getFilesSubDir(context, Environment.DIRECTORY_DOWNLOADS);
        if(!downloadsPath.endsWith("/")) downloadsPath += "/";

        // Keeps the text after the last slash, so a/b/pack.mcaddon gives pack.mcaddon.
        String defaultFilename = url.substring(url.lastIndexOf("/")).replace("/", "");
        if(filename == null) {
            filename = defaultFilename;
        }

        // Each add-on's files go in a folder named after its id inside the downloads directory.
        String savePath = downloadsPath + "/" +  addonId + "/";
        String filePath = savePath + filename;

        Log.d("_111", "downloadWithUrl: " + md5);

        // false means DownloadManager refused the download, and the message shown says too many
        // downloads are running.
        if (DownloadManager.getInstance().startDownload(url, filePath, md5, null)) {

            AddonClient.getInstance().sendDownloadStat(context, addonId);

            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
                progress.setProgress(0);
            }

            // These two entries make binding show the ring and let the listener find the row.
            // moreClickListener also checks the first one to decide whether to save the bundle.
            downloadProgress.put(url, 0);
            urlToAddonId.put(url, addonId);
            Map<String, String> params = new HashMap<>();
            params.put("addonid", addonId);
            params.put("url", url);
            params.put("md5", md5);
            AnalyticsHelper.getInstance().logEvent("Download Start In List", params);
        } else {
            MessageUtils.showDialog(context, context.getString(R.string.error_too_many_downloads_exist));
            AnalyticsHelper.getInstance().logEvent("Download Failed In List", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
        }
    }

    /**
     * Checks using the single download's URL. That URL is passed as null when the addon does not
     * have exactly one download. A file whose download is still running is not installed yet.
     */
    public boolean isInstalled(Map item) {
        String addonId = String.valueOf(item.get("id"));
        String downloadUrl = null;
        if (item.containsKey("downloads") && item.get("downloads") instanceof ArrayList && ((ArrayList) item.get("downloads")).size() == 1) {
            try {
                Map download = (Map) ((ArrayList) item.get("downloads")).get(0);
                if (download.containsKey("url")) {
                    downloadUrl = String.valueOf(download.get("url"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A negative progress means no tracked download for this URL, so a file still being
        // written is never reported as installed.
        return getDownloadProgress(item) < 0 && DownloadManager.getInstance().isDownloaded(context, addonId, downloadUrl);
    }

}
