/*
 * Shows one add-on's detail page and drives downloading and installing its files. The add-on
 * arrives as a map in the EXTRA_INFO extra, or is fetched by id from AddonClient on a worker
 * thread; either way loadInfo fills the title, images, videos, tags, description, rating stars and
 * counts, and builds one row per download through refreshDownloadList. Row taps go to
 * DownloadManager, whose listener reports progress and completion back through the main-thread
 * handler into the rows kept in downloadViews. A finished file is copied into app-specific
 * external storage and handed to another app through an ACTION_VIEW intent, with storage
 * permission asked first and the pending work resumed in onRequestPermissionsResult. Ad requests
 * and layout widths use Firebase Remote Config values when that service is available.
 */
package com.dradevik.mcpeaddons;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.activity.PurchaseActivity;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsHelper;
import utils.ConfigHelper;
import utils.JsonConverter;
import utils.LinkSpan;
import utils.LogUtils;
import utils.NativeAdLoader;
import utils.ObjectConverter;
import utils.TextViewFixTouchConsume;

/**
 * Holds all page state for a single add-on; context, remoteConfig, handler and prefs are set in
 * onCreate before the other methods that read them run.
 */
public class AddonDetailActivity extends AppCompatActivity {

    /**
     * Request code for the storage permission asked before installing a downloaded file; when it
     * is granted, onRequestPermissionsResult installs pendingDownloadPath.
     */
    public static final int REQUEST_DOWNLOAD_PERMISSION = 998;
    /**
     * Request code for the storage permission asked before saving a skin image; a grant replays
     * handleSkinDownload with pendingSkinData. onCreate also asks with this code after its launch
     * interstitial.
     */
    private static final int REQUEST_SKIN_PERMISSION = 999;
    /**
     * Request codes for ReviewActivity and AdflyActivity; onActivityResult tells the two apart by
     * these values and acts only on RESULT_OK.
     */
    private static final int REQUEST_REVIEW_ACTIVITY = 600;
    private static final int REQUEST_ADFLY_ACTIVITY = 601;
    /**
     * Static, so shared by every instance; applyLayoutForScreen takes the split tablet arrangement
     * when it is true and the single-column width change when it is false.
     */
    private static boolean isTabletLayout = false;
    public Context context;
    private String[] menuOptions;
    private String thumbnailUrl;
    private TextView titleText;
    private TextView reviewCountText;
    private TextView downloadCountText;
    private View topBarContainer;
    private View scrollMain;
    private View scrollRight;
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;
    private View mainLayout;
    private View downloadLayoutMain;
    private View downloadLayoutSub;
    private View reviewImages;
    private View reviewForm;
    private TextView titleSubText;
    private TextView refText;
    private FlowLayout typesLayout;
    private ImageView badgeNew;
    public TextView descriptionText;
    private FlowLayout thumbnailsLayout;
    public LinearLayout downloadContainer;
    private LinearLayout checkedVersionsLayout;
    private LinearLayout historyLayout;
    private LinearLayout adLayout;
    private SimpleDraweeView thumbnailImage;
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Install path saved when installDownloaded has to wait for the storage permission; read again
     * when the grant arrives.
     */
    private String pendingDownloadPath = null;

    /**
     * The one listener passed to DownloadManager, both from loadInfo and from every downloadFile
     * call. Its callbacks can arrive off the main thread, so each posts its view work to handler.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onProgress(final String url, final Integer progress) {
            // updateDownloadProgress finds the row by AddonUtils.urlToKey(url) and hides its bar
            // for negative values.
            handler.post(() -> updateDownloadProgress(url, progress));
        }

        @Override
        public void onFinished(boolean isSuccess, final String downloadUrl, final String filePath) {
            // An interstitial is requested for every finished download, success or failure, before
            // the row is updated.
            utils.AdManager.showInterstitialAd(null);
            handler.post(() -> {
                // On failure the row goes back to its Download label after the toast; on success
                // completeDownloadButton switches it to Install unless the file is a .png.
                if (!isSuccess) {
                    Toast.makeText(context, "Failed to download", Toast.LENGTH_SHORT).show();
                    completeDownloadButton(downloadUrl, false);
                    return;
                }

                completeDownloadButton(downloadUrl, isSuccess);
            });
        }
    };

    /**
     * Built in loadInfo from the whole info map plus each download entry; downloadFile saves it
     * after a download with a progress bar starts.
     */
    private DownloadBundle downloadBundle;
    /**
     * Changelog list handed as is to HistoryActivity when the history row is tapped; null until
     * loadInfo finds a changelogs entry.
     */
    public ArrayList changelogs;

    /**
     * Raw download entries from info; refreshDownloadList renders one row per map with a non-empty
     * url and does nothing while this is null.
     */
    public ArrayList downloads;

    /**
     * Row views keyed by AddonUtils.urlToKey(url), filled by refreshDownloadList and read by
     * progress updates, completion and the AdflyActivity result. A rebuild puts the new rows under
     * the same keys.
     */
    public HashMap downloadViews = new HashMap<>();
    /**
     * Skin download entry saved while the storage permission request is open; cleared after the
     * grant replays it.
     */
    public Map pendingSkinData = null;
    /**
     * The info map's share entry; its url is what shareAddon sends, and its presence adds Share to
     * the options menu.
     */
    private HashMap shareData;

    public String addonId;
    /**
     * Display size measured once in onCreate before initViews uses it for the first layout pass;
     * onConfigurationChanged measures again rather than updating these.
     */
    private int screenWidth;
    private int screenHeight;
    public SharedPreferences prefs;

    // Suggestion Layout
    private HashMap suggestionViews = new HashMap<>();

    /**
     * Native ad loader for nativeAdContainer; onCreate creates it and starts a load unless ads
     * were removed, and its load listener shows the ad it got.
     */
    NativeAdLoader nativeAdLoader;
    FrameLayout nativeAdContainer;
    private FrameLayout largeBannerAdView;

    private Button removeAdsButton;
    private Animation shakeAnimation;

    /**
     * Shared by reviewForm and the rating stars, each tagged with the info map; opens
     * ReviewActivity for that add-on, passing creators when present, and expects a result under
     * REQUEST_REVIEW_ACTIVITY. Views with no tag are ignored.
     */
    private View.OnClickListener reviewClickListener = v -> {
        if (v.getTag() == null) {
            return;
        }

        Map map = (Map) v.getTag();
        String addonId = String.valueOf(map.get("id"));
        Intent intent = new Intent(context, ReviewActivity.class);
        intent.putExtra("EXTRA_ADDON_ID", addonId);

        if (map.containsKey("creators")) {
            intent.putExtra("EXTRA_CREATOR", (Serializable) map.get("creators"));
        }

        startActivityForResult(intent, REQUEST_REVIEW_ACTIVITY);

        AnalyticsHelper.getInstance().logEventDetails("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
    };

    /**
     * Set after a review changes the rating; finish then returns the updated info as UPDATE_INFO,
     * unless this page is the task root.
     */
    private boolean shouldReturnUpdate;
    public Handler handler;
    public ProgressDialog progressDialog;
    /**
     * Chooses between the two install branches in installAddon; they differ only in whether a
     * missing handler app makes the method return false.
     */
    private boolean mcpeInstalled = false;

    /**
     * Binds views and wires the close and more buttons. It reads remoteConfig, context,
     * screenWidth and screenHeight, so onCreate must set all of them before calling it.
     */
    private void initViews() {
        topBarContainer = findViewById(R.id.top_bar_container);
        titleText = findViewById(R.id.txt_title);

        // Closing waits for the interstitial's callback before setting RESULT_OK and finishing,
        // the same as the back key.
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            utils.AdManager.getInstance(AddonDetailActivity.this).showInterstitial(() -> {
                setResult(RESULT_OK);
                finish();
            });
        });

        findViewById(R.id.btn_right).setOnClickListener(v -> {
            // With no remote config the ratio passed is 0; the options dialog opens right after
            // the ad request, without waiting for it.
            double adRatio = 0.0d;
            AdManager.getInstance().showInterstitial(context, remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : adRatio, null);

            showMoreOptions();
        });

        scrollMain = findViewById(R.id.scroll_main);
        scrollRight = findViewById(R.id.scroll_right);
        mainSuggestionContainer = findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = findViewById(R.id.sub_suggestion_container);
        mainLayout = findViewById(R.id.layout_main);
        downloadLayoutMain = findViewById(R.id.download_layout_main);
        downloadLayoutSub = findViewById(R.id.download_layout_sub);
        thumbnailImage = findViewById(R.id.img_thumbnail);

        downloadContainer = findViewById(R.id.layout_content_download);
        adLayout = findViewById(R.id.ad_layout);

        titleSubText = findViewById(R.id.txt_title_sub);
        refText = findViewById(R.id.txt_ref);
        typesLayout = findViewById(R.id.layout_types);
        descriptionText = findViewById(R.id.txt_desc);
        thumbnailsLayout = findViewById(R.id.layout_thumbnails);

        badgeNew = findViewById(R.id.badge_new);
        reviewImages = findViewById(R.id.review_images);
        reviewCountText = findViewById(R.id.txt_review_count);
        reviewForm = findViewById(R.id.review_form);
        downloadCountText = findViewById(R.id.txt_download_count);
        historyLayout = findViewById(R.id.layout_history);
        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);

        //ADS
        boolean isShowAdmob = false;
        // The ad layout's native ad is loaded only when AddonListAdapter.shouldShowAd accepts the
        // remote ratio, which stays 0 when remoteConfig is null.
        double ratio = 0.0d;
        if (remoteConfig != null) {
            ratio = remoteConfig.getValue("ad_native_ratio_content").asDouble();
        }
        isShowAdmob = AddonListAdapter.shouldShowAd(ratio);

        if (isShowAdmob) {
            LogUtils.log(LogUtils.getTag(), ":::::: " + ratio);
            loadNativeAd();
        }

        // First layout pass, with the size measured in onCreate.
        applyLayoutForScreen(screenWidth, screenHeight);
    }

    /**
     * Runs the install only from the interstitial's callback, so it starts once the ad flow has
     * ended.
     */
    private void installWithAd(String url) {
        utils.AdManager.getInstance(AddonDetailActivity.this).showInterstitial(() -> {
            installDownloaded(url);
        });
    }

    /**
     * Fetches one add-on by id when no info map came in the intent. The network call runs on a new
     * thread; its callback posts to handler, where progress is dismissed and the result is either
     * shown or the page closes.
     */
    private void loadAddonDetail(String addonId) {
        // Stored first so the worker thread reads the same id through the field.
        this.addonId = addonId;

        showProgress();

        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("addonid", AddonDetailActivity.this.addonId);

                AddonClient.getInstance().getAddons(params, (isSuccess, cursor, object) -> {
                    handler.post(() -> {
                        dismissProgress();
                        // On failure MessageUtils gets the response object as a JSONObject, and
                        // the page stays open.
                        if (!isSuccess) {
                            MessageUtils.showError(context, (JSONObject) object);
                        } else {
                            AnalyticsHelper.getInstance().logEventDetails("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                            try {
                                Log.d("ADS___", "run 1: ");
                                // The answer is the list of add-ons with that id; the page keeps
                                // the first as its EXTRA_INFO, as a card hands it.
                                HashMap info = (HashMap) AddonListParser.parseAddon(((JSONArray) object).getJSONObject(0));
                                // Storing the parsed map in the intent lets onActivityResult and
                                // finish read it later, just as when the map came with the launch.
                                getIntent().putExtra("EXTRA_INFO", info);
                                loadInfo(info);
                            } catch (Exception e) {
                                // Any parse or load failure, such as an empty array or a map
                                // loadInfo cannot use, shows a toast and closes the page.
                                Log.d("xxx", e.getMessage());
                                Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                finish();

                            }
                        }
                    });
                });
            }
        }.start();
    }

    /**
     * Sizes the content for the screen, on tablets only; phones return at once. In the split case,
     * download rows, checked versions and suggestion cells are taken out of their current parents
     * and re-added to the left or right column.
     */
    private void applyLayoutForScreen(int width, int height) {
        if (!MyApplication.isTablet(context)) {
            return;
        }

        View resultView = null;
        int targetWidth = 0;

        // Width factors for width 1280: split landscape uses 0.6 for 768; otherwise 0.9 gives
        // 1152, and single-column landscape uses 0.7 for 896.
        float rate = 0.9f;
        if (isTabletLayout) {
            ((ViewGroup) downloadContainer.getParent()).removeView(downloadContainer);
            ((ViewGroup) checkedVersionsLayout.getParent()).removeView(checkedVersionsLayout);
            // A view must leave its old parent before addView, or Android throws, so suggestion
            // cells are collected and detached first and re-added after the column choice.
            ArrayList suggestionArray = new ArrayList();
            if (suggestionViews.size() > 0) {
                for (Object o : suggestionViews.entrySet()) {
                    String key = String.valueOf(((Map.Entry) o).getKey());
                    View cellView = (View) ((Map.Entry) o).getValue();
                    suggestionArray.add(cellView);

                    if (cellView.getParent() != null) {
                        ((ViewGroup) cellView.getParent()).removeView(cellView);
                    }
                }
            }
            //tablet layout
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollMain.getLayoutParams();

            //Target width is 60% of screen wide ONLY IN LANDSCAPE
            if (MyApplication.isLandscape(context) && width >= 1024) {
                // Landscape at 1024 pixels or wider: the main column shrinks to 60 percent, loses
                // centering in favour of a 16 dp left margin, and the right column shows
                // downloads, checked versions and suggestions.
                rate = 0.6f;
                targetWidth = Math.round((float) width * rate);

                //left suggestion layout
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                ((LinearLayout) downloadLayoutSub).addView(checkedVersionsLayout);
                ((LinearLayout) downloadLayoutSub).addView(downloadContainer);
                scrollRight.setVisibility(View.VISIBLE);
                for (Object suggestion : suggestionArray) {
                    subSuggestionContainer.addView((View) suggestion);
                }
                params.setMargins(AddonListAdapter.dpToPxValue(16), 0, 0, 0);
            } else {
                // Otherwise everything stacks in the centered main column at 90 percent and the
                // right column is hidden.
                targetWidth = Math.round((float) width * rate);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout);
                ((LinearLayout) downloadLayoutMain).addView(downloadContainer);

                scrollRight.setVisibility(View.GONE);
                for (Object suggestion : suggestionArray) {
                    mainSuggestionContainer.addView((View) suggestion);
                }
                params.setMargins(0, 0, 0, 0);
            }
            params.width = targetWidth;
            scrollMain.setLayoutParams(params);
            resultView = scrollMain;
        } else {
            //phone layout
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();

            // Single-column case: only the main layout's width changes, with the factor dropping
            // from 0.9 to 0.7 in landscape at 1024 pixels or more.
            if (MyApplication.isLandscape(context) && width >= 1024) {
                rate = 0.7f;
            }
            targetWidth = Math.round((float) width * rate);
            params.width = targetWidth;
            mainLayout.setLayoutParams(params);
            resultView = mainLayout;
        }
        resultView.invalidate();
        LogUtils.log(LogUtils.getTag(), "Screen Orientation " + width + ", " + height + " :: " + targetWidth);
    }

    /**
     * Sets the description, turning each occurrence of a link entry's target phrase into a
     * LinkSpan of that entry's type and value. Entries lacking type, target or value are skipped;
     * the text key must be present, or toString throws.
     */
    private void setDescription(Map resultMap) {
        // One-element array so the flag can be written inside the loop; it turns true once any
        // complete link entry has been scanned, and then the spanned text is kept.
        final boolean[] hasLinks = {false};

        if (resultMap.containsKey("links")) {
            LogUtils.log(LogUtils.getTag(), "Links :: " + resultMap.get("links"));

            if (resultMap.get("links") instanceof ArrayList) {
                ArrayList linkArray = (ArrayList) resultMap.get("links");
                String sourceText = resultMap.get("text").toString();

                SpannableString resultSpan = new SpannableString(sourceText);

                for (Object linkItem : linkArray) {
                    if (linkItem instanceof HashMap) {
                        HashMap link = (HashMap) linkItem;
                        if (!link.containsKey("type") || !link.containsKey("target") || !link.containsKey("value")) {
                            continue;
                        }
                        int foundPosition = -1;
                        String linkKey = String.valueOf(link.get("target"));
                        String linkType = String.valueOf(link.get("type"));
                        String linkValue = String.valueOf(link.get("value"));

                        // Finds every occurrence, not only the first: target "wiki" in "wiki and
                        // wiki" gets spans at 0 and 9, then indexOf returns -1 and the loop ends.
                        while (true) {
                            foundPosition = sourceText.indexOf(linkKey, foundPosition + 1);
                            if (foundPosition == -1) {
                                hasLinks[0] = true;
                                break;
                            }
                            resultSpan.setSpan(new LinkSpan(linkType, linkValue, context), foundPosition, foundPosition + linkKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                descriptionText.setText(resultSpan);
                descriptionText.setMovementMethod(TextViewFixTouchConsume.LinkTouchMovementMethod.getInstance());
            }
        }

        // Plain text is shown when there is no links key, the value is not a list, or no entry was
        // complete.
        if (hasLinks[0] == false) {
            String desc = resultMap.get("text").toString();
            descriptionText.setText(desc);
        }
    }

    /**
     * Fills the tag row: each map in tags becomes a tag view through AddonUtils.addTag. Without
     * tags, one grey type label shows mcpack or mcworld, and with neither key the row is hidden.
     */
    private void setTags(Map resultMap) {
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);

        if (resultMap.containsKey("tags")) {
            LogUtils.log(LogUtils.getTag(), "Tag Make " + resultMap.get("tags"));

            if (resultMap.get("tags") instanceof ArrayList) {
                ArrayList array = (ArrayList) resultMap.get("tags");
                for (Object tag : array) {
                    if (tag instanceof HashMap) {
                        AddonUtils.addTag(context, (HashMap) tag, typesLayout);
                    }
                }
            }
        } else {
            if (resultMap.containsKey("type")) {
                View cellView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
                TextView textView = cellView.findViewById(R.id.txt_type);

                textView.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
                // Any type other than exactly mcpack is labelled mcworld.
                textView.setText(getString(resultMap.get("type").toString().contentEquals("mcpack") ?
                        R.string.mcpack : R.string.mcworld));

                typesLayout.addView(cellView);
            } else {
                typesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets each star from the remaining rate, subtracting one per star. For 3.5, three stars get
     * disabled and selected, the fourth (0.5 left) enabled and selected, the fifth (-0.5) disabled
     * and not selected. Children that are not ImageViews use up no rate.
     */
    private void updateRatingStars(RelativeLayout layout, float rate) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                ImageView starView = (ImageView) layout.getChildAt(i);
                if (rate <= 0 || rate >= 1.f) {
                    starView.setEnabled(false);
                    starView.setSelected(rate > 0);
                } else {
                    starView.setEnabled(true);
                    starView.setSelected(true);
                }
                rate = rate - 1;
            }
        }
    }

    /**
     * Returns true when a request was just issued, so the caller must wait for
     * onRequestPermissionsResult, and false when the permission is already granted and the caller
     * can go on.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return true;
    }


    /**
     * Fills adLayout with a unified native ad view when AdManager returns ad info; with none, the
     * layout is left as it is.
     */
    private void loadNativeAd() {
        HashMap<String, Object> nativeAd = AdManager.getInstance().getNativeAdsInfo(context, -1);
        LogUtils.log(LogUtils.getTag(), "ADMOB ADVANCED : " + nativeAd);
        Object nativeAdItem = null;

        if (nativeAd != null) {
            adLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout parentView = adLayout;
            parentView.setVisibility(View.VISIBLE);
            parentView.removeAllViews();

            // The ad object sits under the ADMOB_ITEM key of the map AdManager returns.
            UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) (nativeAdItem = nativeAd.get("ADMOB_ITEM"));
            UnifiedNativeAdView nativeLayoutView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified, parentView, false);

            LogUtils.log(LogUtils.getTag(), "DBG NATIVE ADS (Unified Ad)" + nativeAdItem + " :: " + nativeLayoutView);
            if (nativeLayoutView != null) {
                AdManager.getInstance().populateNativeAdView(unifiedNativeAd, nativeLayoutView);
                parentView.addView(nativeLayoutView);
            }
        }
    }

    /**
     * Replaces any existing file at the target. Errors are only logged and a failed copy leaves no
     * file at the target, so the caller gets no exception but finds the file missing.
     */
    private static void copyFile(String filePathFrom, String fileName, String destPathTo) {
        try {
            File dest = new File(destPathTo);
            // Creates any missing folders so the output stream can open.
            if (!dest.exists()) {
                dest.mkdirs();
            }

            // Opened before the old copy is deleted, so a missing source fails here and the catch
            // deletes any file at the target.
            FileInputStream in = new FileInputStream(filePathFrom);
            File outFile = new File(destPathTo, fileName);
            if (outFile.exists()) {
                outFile.delete();
            }
            // destPathTo must end with a separator, as the output path is plain concatenation:
            // "/a/MCPEAddons/" plus "x.mcpack" gives the same file as outFile.
            String destFilePath = destPathTo + fileName;

            // Both streams are closed on every path, a failed open or copy included.
            try (in; FileOutputStream out = new FileOutputStream(destFilePath)) {
                byte[] buf = new byte[1024];
                int len;

                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } catch (FileNotFoundException fnfe1) {
            LogUtils.error(LogUtils.getTag(), fnfe1.getMessage());
            new File(destPathTo, fileName).delete();
        } catch (Exception e) {
            LogUtils.error(LogUtils.getTag(), e.getMessage());
            new File(destPathTo, fileName).delete();
        }
    }

    /**
     * Copies a downloaded file into a MCPEAddons folder under the app's external Downloads
     * directory and returns the new path. The path is returned even when the copy failed, so
     * callers check that the file exists.
     */
    public static String copyToPublicStorage(Context context, String filePathFrom) {
        File publicFolder = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MCPEAddons");
        if (!publicFolder.exists()) {
            publicFolder.mkdir();
        }

        // File name is the part after the last slash: a path ending in /42/pack.mcaddon gives
        // pack.mcaddon.
        String destFileName = filePathFrom.substring(filePathFrom.lastIndexOf("/"));
        destFileName = destFileName.replace("/", "");
        String destFolderPath = publicFolder.getAbsolutePath();

        copyFile(filePathFrom, destFileName, destFolderPath + "/");

        LogUtils.log(LogUtils.getTag(), "Copy To Public Storage : " + filePathFrom + " :: " + destFolderPath + "/" + destFileName);
        return destFolderPath + "/" + destFileName;
    }

    /**
     * Posts the dismiss to handler, so it may be called from any thread and runs after shows
     * posted earlier. It creates the dialog when none exists yet, so a dismiss before any show
     * still has an object to call.
     */
    public void dismissProgress() {
        try {
            handler.post(() -> {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context, R.style.MyTheme);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setCancelable(false);
                }
                progressDialog.dismiss();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the file out, then starts ACTION_VIEW on it so a handling app can import it. Returns
     * false when the copy is not on disk or, in the first branch, when no app takes the intent.
     */
    public boolean installAddon(String filePath) {
        showProgress();

        String installPath = copyToPublicStorage(this, filePath);
        File file = new File(installPath);

        if (!file.exists()) {
            Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            dismissProgress();

            AnalyticsHelper.getInstance().logEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
            return false;
        }

        // The extension keeps its dot: pack.mcaddon gives .mcaddon, so the MIME type on the older
        // path becomes application/.mcaddon.
        String extension = installPath.substring(installPath.lastIndexOf("."));
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("_____________", "installWithPath: xxxxxxxxxxx " + getApplication().getPackageName());
            // Android N and later reject file URIs passed to other apps, so a FileProvider content
            // URI with authority packageName.provider is used with read access granted; no MIME
            // type is set on this path.
            intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this, getApplication().getPackageName() + ".provider", file));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri pathUri = Uri.fromFile(file);
            intent.setDataAndType(pathUri, "application/" + extension);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        double ratio = 0.d;
        // When ads are on, an interstitial is requested before the handoff; the intent starts
        // right after, without waiting for the ad.
        if (AdFlags.defaultEnabled) {
            if (remoteConfig != null) {
                ratio = remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble();
            }
            Log.d("ADS___", "installWithPath: xxx");
            AdManager.getInstance().showInterstitial(context, ratio, () -> LogUtils.log(LogUtils.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. launch"));
        }

        dismissProgress();

        // Both branches start the same intent and log the same event; only the first returns false
        // when no activity handles it.
        if (mcpeInstalled == false) {
            try {
                startActivity(intent);

                String logParam = "{'addonid':'" + addonId + "'}";
                AnalyticsHelper.getInstance().logEvent("Install Addon", new Gson().fromJson(logParam, Map.class));

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                AnalyticsHelper.getInstance().logEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                return false;
            }
        } else {
            try {
                startActivity(intent);
                String logParam = "{'addonid':'" + addonId + "'}";
                AnalyticsHelper.getInstance().logEvent("Install Addon", new Gson().fromJson(logParam, Map.class));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();

                AnalyticsHelper.getInstance().logEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
            }
        }
        return true;
    }

    /**
     * If the file is not on disk yet, it only rebuilds the rows so the user sees "Download"
     * again. If it is on disk, it installs it, asking for storage permission first.
     */
    public void installDownloaded(final String url) {
        // Reads addonId, so loadInfo must have set it before any row is tapped.
        if (!DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
            refreshDownloadList();
            return;
        } else {
            final String installPath = DownloadManager.getInstance().buildDownloadPath(context, addonId, url);

            //Check permission first
            if (AddonDetailActivity.requestPermission(AddonDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_DOWNLOAD_PERMISSION)) {
                LogUtils.log(LogUtils.getTag(), "Permission Requested...");
                // Kept for onRequestPermissionsResult, which installs it once granted.
                pendingDownloadPath = installPath;
                return;
            }

            showProgress();
            // Half-second delay after showing progress; a failed install rebuilds the rows so a
            // file no longer on disk reads Download again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (installAddon(installPath) == false) {
                        refreshDownloadList();
                    }

                    dismissProgress();
                }
            }, 500);
        }
    }

    /**
     * Needs shareData set; showMoreOptions only offers Share when it is.
     */
    public void shareAddon() {
        if (shareData.containsKey("url")) {
            shareText(String.valueOf(shareData.get("url")));
        }
    }

    /**
     * Builds one ACTION_SEND intent per app that accepts plain text, each bound to that app's
     * package and carrying the URL. The first becomes the chooser's main intent and the rest are
     * extra initial intents, so three matches give one plus two. A subject is added only for the
     * three listed packages.
     */
    public void shareText(String url) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
        if (matches.isEmpty()) {
            return;
        }

        ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();

        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");

            if ("com.facebook.android".equals(packageName)
                    || "com.google.android.gm".equals(packageName)
                    || "com.android.email".equals(packageName)) {
                targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Addons for Minecraft");
            }
            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            targetedShareIntent.setPackage(packageName);
            targetedShareIntents.add(targetedShareIntent);
        }

        // remove(0) takes the first intent out of the list so it is not offered twice.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share..");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }

    /**
     * Posts to handler like dismissProgress; the dialog is made once, reused, and cannot be
     * cancelled by the user.
     */
    public void showProgress() {
        try {
            handler.post(() -> {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context, R.style.MyTheme);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setCancelable(false);
                }

                progressDialog.show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks AddonClient for translations of this add-on and applies them to the shown text. The
     * reply maps source phrases to translations and each key is replaced everywhere in the current
     * text, so {"Hello":"Hola"} turns "Hello world" into "Hola world".
     */
    public void translateDescription(String targetLanguage) {
        showProgress();

        new Thread() {
            @Override
            public void run() {
                AddonClient.getInstance().translateAddon(addonId, targetLanguage, (isSuccess, cursor, object) -> {
                    LogUtils.log(LogUtils.getTag(), "TEST " + isSuccess + " ] " + object);

                    // Called on the callback's thread; dismissProgress posts to handler itself.
                    dismissProgress();
                    if (isSuccess) {
                        handler.post(() -> {
                            // Works on the plain string of the current text, so link spans from
                            // setDescription are gone after translation.
                            String description = String.valueOf(descriptionText.getText());

                            try {
                                Map resultMap = JsonConverter.toMap((JSONObject) object);
                                for (Object key : resultMap.keySet()) {
                                    String source = String.valueOf(key);
                                    description = description.replace(source, String.valueOf(resultMap.get(source)));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            descriptionText.setText(description);
                        });
                    }

                });
            }
        }.start();
    }

    /**
     * Runs for every close path. When this page is the task root, MainActivity is started first so
     * the user lands in the app, and no update is returned.
     */
    @Override
    public void finish() {
        if (isTaskRoot()) {
            LogUtils.log(LogUtils.getTag(), "Need to start new..");

            startActivity(new Intent(context, MainActivity.class));

            shouldReturnUpdate = false;
        }
        if (shouldReturnUpdate) {
            Intent resultIntent = getIntent();
            // The returned map is the one in this activity's intent, with bookmarked forced to
            // false, placed under UPDATE_INFO with RESULT_OK.
            if (resultIntent.getSerializableExtra("EXTRA_INFO") != null
                    && resultIntent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {

                HashMap map = (HashMap) resultIntent.getSerializableExtra("EXTRA_INFO");
                map.put("bookmarked", false);
                resultIntent.putExtra("UPDATE_INFO", map);
                setResult(RESULT_OK, resultIntent);
            }
        }

        // Each fragment is removed in its own transaction before super.finish.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                fragTransaction.remove(fragment);
                fragTransaction.commit();
            }
        }

        super.finish();

        // Slide-out animation set after super.finish, the reverse of the slide-in set in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Fills the whole page from an info map. It needs images with at least one entry, a downloads
     * list and a ref map; a missing one throws, and its callers catch that and close the page. It
     * also re-registers the download listener for this add-on's URLs.
     */
    public void loadInfo(Map info) {
        Log.d("ADS___", "LoadInfo: ");
        LogUtils.log(LogUtils.getTag(), "Load Info ::: " + info);

        if (info.containsKey("id")) {
            addonId = info.get("id").toString();
        }

        if (info.containsKey("title")) {
            final String title = String.valueOf(info.get("title"));
        }

        if (info.containsKey("share")) {
            shareData = (HashMap) info.get("share");
        }

        AnalyticsHelper.getInstance().logEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

        // The visit is recorded before the views are filled.
        AddonUtils.recordAddonVisit(context, info);

        titleText.setText(ObjectConverter.castOrDefault(info.get("title"), String.class, ""));
        //thumbnail image
        ArrayList images = new ArrayList();

        images.addAll((ArrayList) info.get("images"));

        // The first image is the main thumbnail; when its width and height are both positive they
        // set the aspect ratio, so 1280 by 720 gives about 1.78.
        HashMap thumbObject = (HashMap) images.get(0);
        thumbnailUrl = String.valueOf(thumbObject.get("url"));
        thumbnailImage.setImageURI(thumbnailUrl);

        if (thumbObject.containsKey("width") && thumbObject.containsKey("height")) {
            Integer w = ObjectConverter.castOrDefault(thumbObject.get("width"), Integer.class, 0);
            Integer h = ObjectConverter.castOrDefault(thumbObject.get("height"), Integer.class, 0);

            if (w > 0 && h > 0) {
                thumbnailImage.setAspectRatio(((float) w / h));
            }
        }

        this.downloads = new ArrayList();
        downloads.addAll((ArrayList) info.get("downloads"));
        // Rows are built as soon as downloads are known; refreshDownloadList posts the work to
        // handler.
        refreshDownloadList();

        try {
            // DownloadBundle comes from converting info to JSON and back through Gson, then each
            // download map is added. Failures are only printed, and downloadFile saves the bundle
            // only when it is non-null.
            String jsonString = String.valueOf(JsonConverter.toJsonValue(info));
            downloadBundle = new Gson().fromJson(jsonString, DownloadBundle.class);

            if (info.containsKey("downloads")) {
                for (Object obj : (List) info.get("downloads")) {
                    if (obj instanceof HashMap) {
                        Map downloadMap = (Map) obj;
                        downloadBundle.addDownloadItemFromMap(downloadMap);
                    }
                }
                LogUtils.log(LogUtils.getTag(), "Download Items.." + downloadBundle.getDownloadItems());
                if (downloadBundle.getDownloadItems() != null)
                    LogUtils.log(LogUtils.getTag(), "Download Items.. count : " + downloadBundle.getDownloadItems().size());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Changelogs
        if (info.containsKey("changelogs")) {
            changelogs = ObjectConverter.castOrDefault(info.get("changelogs"), ArrayList.class, null);
        }
        // The listener reads changelogs when tapped, so it passes null when info had none.
        historyLayout.setOnClickListener(v -> startActivity(new Intent(context, HistoryActivity.class).putExtra("EXTRA_HISTORY", changelogs)));

        // With the main image removed, the loop below builds only the extra thumbnails.
        images.remove(0);

        thumbnailsLayout.setRowSpacing(AddonListAdapter.dpToPxValue(4));
        thumbnailsLayout.removeAllViews();

        //Thumbnail..
        //List of sub images
        for (Object object : images) {
            if (object instanceof HashMap) {
                HashMap imageMap = (HashMap) object;

                final String url = String.valueOf(imageMap.get("url"));
                // The defaults -1 and -2 equal MATCH_PARENT and WRAP_CONTENT, which matters for
                // the video cell: a missing height gives its thumbnail wrap-content height, a
                // present one a height of that many pixels.
                int w = ObjectConverter.castOrDefault(imageMap.get("width"), Integer.class, -1);
                int h = ObjectConverter.castOrDefault(imageMap.get("height"), Integer.class, -2);

                // Entries with a video or youtube map become playable cells; all others become
                // plain image cells.
                if (!imageMap.containsKey("video") && !imageMap.containsKey("youtube")) {
                    SimpleDraweeView imageView = new SimpleDraweeView(context);

                    ViewGroup.LayoutParams params;
                    if (w > 0 && h > 0) {
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    } else {
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    imageView.setLayoutParams(params);

                    imageView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder); //for image placeholder
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageURI(url);
                    imageView.setMinimumHeight(AddonListAdapter.dpToPxValue(40));

                    // Images without a valid size fall back to a ratio of 1.33, about 4:3.
                    float ratio = (w > 0 && h > 0) ? ((float) w / h) : 1.33f;
                    imageView.setAspectRatio(ratio);

                    thumbnailsLayout.addView(imageView);
                } else {
                    final String videoUrl;
                    // A direct video url wins over a YouTube id; a YouTube id is appended to the
                    // watch page address.
                    if (imageMap.containsKey("video")
                            && ((Map) imageMap.get("video")).get("url") != null) {

                        videoUrl = ((Map) imageMap.get("video")).get("url").toString();
                    } else if (imageMap.containsKey("youtube")
                            && ((Map) imageMap.get("youtube")).get("id") != null) {

                        videoUrl = "https://www.youtube.com/watch?v=" + ((Map) imageMap.get("youtube")).get("id").toString();
                    } else {
                        videoUrl = null;
                    }
                    // An entry with nothing to play gets no cell.
                    if (videoUrl == null) continue;

                    // YouTube links open in another app through ACTION_VIEW; other URLs play
                    // inside the cell's VideoView.
                    final boolean isYoutube = videoUrl.contains("www.youtube.com");
                    try {
                            View cellView = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
                            SimpleDraweeView thumbImage = cellView.findViewById(R.id.item_image);
                            VideoView videoView = cellView.findViewById(R.id.item_video);
                            ImageButton playButton = cellView.findViewById(R.id.item_btn_play);
                            ProgressBar progressBar = cellView.findViewById(R.id.item_progress);
                            RelativeLayout.LayoutParams params;
                            if (w > 0 && h > 0) {
                                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);

                            } else {
                                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
                            }

                            thumbImage.setLayoutParams(params);
                            thumbImage.setImageResource(R.drawable.bg_rect_stroke_placeholder); //for image placeholder
                            thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            thumbImage.setImageURI(url);
                            thumbImage.setMinimumHeight(AddonListAdapter.dpToPxValue(40));

                            float ratio = (w > 0 && h > 0) ? ((float) w / h) : 1.33f;
                            thumbImage.setAspectRatio(ratio);

                            progressBar.setVisibility(View.GONE);

                            playButton.setOnClickListener(v -> {
                                if (isYoutube) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                                } else {
                                    progressBar.setVisibility(View.VISIBLE);
                                    videoView.setVisibility(View.VISIBLE);
                                    // When the view carries no tag, the player gets a
                                    // MediaController, the URI and the prepare and completion
                                    // listeners; otherwise it only calls start.
                                    if (videoView.getTag() == null) {
                                        MediaController mediaController = new MediaController(context);
                                        mediaController.setAnchorView(videoView);

                                        Uri video = Uri.parse(videoUrl);
                                        videoView.setMediaController(mediaController);
                                        videoView.setVideoURI(video);

                                        videoView.setOnPreparedListener(new VideoPreparedListener(AddonDetailActivity.this, videoView, mediaController, progressBar));

                                        videoView.setOnCompletionListener(new VideoCompletionListener(AddonDetailActivity.this, videoView));
                                    } else {
                                        videoView.start();
                                    }
                                }
                            });
                            thumbnailsLayout.addView(cellView);
                    } catch (Exception ee) {

                    }

                }
            }
        }

        //Download Layout (refer)
        titleSubText.setText(ObjectConverter.castOrDefault(info.get("title"), String.class, ""));

        // A missing ref map throws here; url, title and type default to empty strings when absent
        // or not strings.
        final String refUrl = ObjectConverter.castOrDefault(((HashMap) info.get("ref")).get("url"), String.class, "");
        final String refTitle = ObjectConverter.castOrDefault(((HashMap) info.get("ref")).get("title"), String.class, "");
        final String refType = ObjectConverter.castOrDefault(((HashMap) info.get("ref")).get("type"), String.class, "");

        refText.setClickable(true);
        refText.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        refText.setText(refTitle);
        refText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map logParams = new HashMap();
                logParams.put("link", refUrl);
                logParams.put("title", refTitle);
                AnalyticsHelper.getInstance().logEvent("Open Reference", logParams);

                LogUtils.log(LogUtils.getTag(), "refType : " + refType);
                // Empty or default ref types open AdflyActivity for a result, which may return a
                // DOWNLOAD_URL for onActivityResult; other types go straight to ACTION_VIEW.
                if (refType.length() == 0 || refType.equalsIgnoreCase("default")) {
                    Intent intent = new Intent(context, AdflyActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivityForResult(intent, REQUEST_ADFLY_ACTIVITY);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(refUrl)));
                }
            }
        });

        //Tags
        setTags(info);

        //Description
        setDescription(info);

        //Review List..
        if (info != null) {
            // Tagging with info lets reviewClickListener read the id and creators.
            reviewForm.setTag(info);
            reviewForm.setOnClickListener(reviewClickListener);
        }

        //rates
        Integer rateCount = 0;
        Double rateTotal = 0d;
        Float rateAverage = 0f;

        int reviewCount = 0;
        Integer downloadCount = 0;
        // Counts come from stat.rate, stat.review and stat.download, each staying 0 when its key
        // is absent.
        if (info.containsKey("stat")) {
            Map statMap = (Map) info.get("stat");

            if (statMap.containsKey("rate")) {
                Map rateMap = (Map) statMap.get("rate");
                if (rateMap.containsKey("count")) {
                    rateCount = ObjectConverter.cast(rateMap.get("count"), Integer.class);
                }
                if (rateMap.containsKey("sum")) {
                    rateTotal = ObjectConverter.cast(rateMap.get("sum"), Double.class);
                }
                if (rateMap.containsKey("avg")) {
                    rateAverage = ObjectConverter.cast(rateMap.get("avg"), Float.class);
                }
            }

            if (statMap.containsKey("review")) {
                Map reviewMap = (Map) statMap.get("review");
                if (reviewMap.containsKey("count")) {
                    reviewCount = ObjectConverter.cast(reviewMap.get("count"), Integer.class);
                }
            }

            if (statMap.containsKey("download")) {
                Map downloadMap = (Map) statMap.get("download");
                if (downloadMap.containsKey("count")) {
                    downloadCount = ObjectConverter.cast(downloadMap.get("count"), Integer.class);
                }
            }
        }

        // Only the average drives the stars.
        updateRatingStars((RelativeLayout) reviewImages, rateAverage);
        reviewImages.setTag(info);
        reviewImages.setClickable(true);
        reviewImages.setOnClickListener(reviewClickListener);

        reviewCountText.setText(AddonUtils.formatCount(reviewCount, true));
        downloadCountText.setText(AddonUtils.formatCount(downloadCount, true));

        //Badge
        if (info.containsKey("badge")) {
            badgeNew.setVisibility(View.VISIBLE);

            try {
                // Selected marks the dark badge style; a badge without a type throws and is
                // caught, leaving the badge shown.
                badgeNew.setSelected(((Map) info.get("badge")).get("type").toString().equalsIgnoreCase("dark"));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            badgeNew.setVisibility(View.INVISIBLE);
        }

        // Clears the previous listener first; a new one is set only when at least one download map
        // has a url.
        DownloadManager.getInstance().resetListener();

        if (downloads != null && downloads.size() > 0) {
            ArrayList downloadKeyList = new ArrayList();
            for (Object object : downloads) {
                if (object instanceof HashMap) {
                    HashMap map = (HashMap) object;
                    if (map != null && map.containsKey("url")) {
                        downloadKeyList.add(String.valueOf(map.get("url")));
                    }
                }
            }
            LogUtils.log(LogUtils.getTag(), "DownloadManager set keys " + downloadKeyList);
            // The listener is keyed by raw URL. Rows are found later through
            // AddonUtils.urlToKey(url), which is the key used in downloadViews.
            DownloadManager.getInstance().setDownloadListener(downloadKeyList, downloadListener);
        }
    }

    /**
     * Confirms stopping a running download: Stop cancels it in DownloadManager, Continue only
     * closes the dialog.
     */
    public void showStopDownloadDialog(final String url) {
        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            DownloadManager.getInstance().cancelDownload(url);
                        }
                    })
                    .show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the options menu fresh on each open: Report always, Share when shareData exists, and
     * Translate when the PREF_TRANSLATE_ENABLE preference is on and the device language is not
     * English.
     */
    public void showMoreOptions() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());

        menuOptions = new String[]{getString(R.string.report)};

        if (shareData != null) {
            ArrayList array = new ArrayList();
            array.addAll(Arrays.asList(menuOptions));
            array.add(getString(R.string.share));

            // toArray into a sized String array keeps menuOptions a String[] for the adapter.
            menuOptions = (String[]) array.toArray(new String[array.size()]);
        }

        if (prefs != null) {
            ArrayList array = new ArrayList();
            array.addAll(Arrays.asList(menuOptions));

            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false)
                    && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                // The label is the translate string, " to ", and the language's display name; the
                // click handler matches it by prefix, as the full text varies with the device.
                array.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());

                menuOptions = (String[]) array.toArray(new String[array.size()]);
            }
        }

        final ListView listView = dialog.findViewById(R.id.list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_more_text, menuOptions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String option = adapter.getItem(position);

            LogUtils.log(LogUtils.getTag(), " Option clicked ... ::::" + option);
            // Clicks are matched by the visible text, so the labels here and above must stay
            // identical.
            if (option.contentEquals(getString(R.string.report))) {
                if (addonId != null) {
                    Intent intent = new Intent(context, ReportActivity.class);
                    intent.putExtra("ADDON_ID", addonId);
                    startActivity(intent);
                }
            } else if (option.contentEquals(getString(R.string.share))) {
                if (addonId != null) {
                    shareAddon();
                }

            } else if (option.startsWith(getString(R.string.translate))) {
                // The device language code is sent as is, except zh, which becomes zh-cn.
                String language = Locale.getDefault().getLanguage().toLowerCase();
                if (language.equalsIgnoreCase("zh"))
                    language = "zh-cn";

                LogUtils.log(LogUtils.getTag(), "Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + language);
                translateDescription(language);
            }
            dialog.dismiss();
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Handles review and AdflyActivity results; any result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log(LogUtils.getTag(), "Activity Result..." + data + ", " + requestCode);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_REVIEW_ACTIVITY) {
                if (data == null) {
                    return;
                }

                String addonId = null;
                if (data.hasExtra("EXTRA_ADDON_ID")) {
                    addonId = data.getStringExtra("EXTRA_ADDON_ID");
                }

                if (addonId == null || addonId.length() == 0) {
                    LogUtils.log(LogUtils.getTag(), "Update falied... empty addonId " + addonId);
                    return;
                }

                // A new rate map replaces stat.rate in the stored info, the page reloads from it,
                // and shouldReturnUpdate makes finish return it. Info without stat is left alone.
                if (data.hasExtra("RATE")) {
                    HashMap map = (HashMap) data.getSerializableExtra("RATE");
                    HashMap intentMap = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
                    if (intentMap.containsKey("stat")) {
                        HashMap statMap = (HashMap) intentMap.get("stat");
                        statMap.put("rate", map);

                        intentMap.put("stat", statMap);
                        getIntent().putExtra("EXTRA_INFO", intentMap);

                        loadInfo(intentMap);
                        shouldReturnUpdate = true;
                    }
                }
            } else if (requestCode == REQUEST_ADFLY_ACTIVITY && data != null && data.hasExtra("DOWNLOAD_URL")) {
                // The add-on file link followed in AdflyActivity is tapped like its download row.
                View row = (View) downloadViews.get(AddonUtils.urlToKey(data.getStringExtra("DOWNLOAD_URL")));
                if (row != null) row.findViewById(R.id.btn_content).performClick();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back waits for the interstitial's callback, then closes with RESULT_OK.
        utils.AdManager.getInstance(AddonDetailActivity.this).showInterstitial(() -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Android calls this only for changes the manifest lets the activity handle itself; the fresh
     * display size is applied to the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();

        display.getSize(size);
        int width = size.x;
        int height = size.y;

        LogUtils.log(LogUtils.getTag(), "Screen Orientation " + width + ", " + height);

        applyLayoutForScreen(width, height);
    }

    /**
     * Order matters: context, remoteConfig, handler and the screen size are set before initViews,
     * which reads all of them, and handler must exist before loadInfo posts rows.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_addon_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;

        // Phones are locked to portrait; tablets keep rotating and applyLayoutForScreen resizes
        // for them.
        if (!MyApplication.isTablet(this))
            //Lock to portrait screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Load remoteConfig
        if (AdManager.getInstance().isGooglePlayServicesAvailable(this)) {
            // remoteConfig stays null without Google Play services, and every reader then falls
            // back to its default ratio.
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // Main-looper handler, so posts from download and network threads touch views on the UI
        // thread.
        handler = new Handler(getMainLooper());
        // Read by showMoreOptions for the translate switch.
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        int height = size.y;

        screenWidth = width;
        screenHeight = height;

        initViews();
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_ads);

        // remove ads button
        removeAdsButton = findViewById(R.id.btnRemoveAds);
        removeAdsButton.startAnimation(shakeAnimation);

        nativeAdContainer = findViewById(R.id.nativeAdView);

        // One ad at a time; when it loads, the listener shows it in nativeAdContainer.
        nativeAdLoader = new NativeAdLoader(1, null);
        nativeAdLoader.setLoadListener(id -> nativeAdLoader.showAd(nativeAdContainer, id));

        //load Admob Native Ad
        if (!ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            // The native load is skipped once ads were removed.
            nativeAdLoader.loadAd(getString(R.string.admob_native_advanced_unit_id));
        }

        // After the launch interstitial, storage permission is asked with the skin code; with no
        // pending skin data a grant only shows a toast.
        utils.AdManager.showInterstitialAd(() -> {
            //Check permission first
            if (AddonDetailActivity.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_SKIN_PERMISSION)) {
                LogUtils.log(LogUtils.getTag(), "Permission Requested...");
                Toast.makeText(AddonDetailActivity.this, "Permission Requested.", Toast.LENGTH_LONG).show();
            }
        });

        largeBannerAdView = findViewById(R.id.largeBannerAdView);
        Log.d("ADS___", "onCreate: " + largeBannerAdView.getId());
        utils.AdManager.loadMediumBannerAd(largeBannerAdView);
        utils.AdManager.loadBannerAd(this);

        largeBannerAdView.setVisibility(View.VISIBLE);

        // Removed ads also hide the remove-ads button, the native container and the large banner.
        if (ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {
            removeAdsButton.setVisibility(View.GONE);
            nativeAdContainer.setVisibility(View.GONE);
            largeBannerAdView.setVisibility(View.GONE);
        }
        try {
            // EXTRA_INFO carries a full map; without it the ADDONID extra triggers a network load,
            // and with neither the page closes.
            Map resultMap = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
            if (resultMap == null) {
                addonId = getIntent().getStringExtra("ADDONID");
                if (addonId == null) {
                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                loadAddonDetail(addonId);
                return;
            }
            Log.d("ADS___", "onCreate 2: ");
            loadInfo(resultMap);
            Log.d("ADS___", "onCreate: " + AdFlags.defaultEnabled);
            // initAds runs only on the EXTRA_INFO path; the id path returns before it.
            if (AdFlags.defaultEnabled) {
                AdManager.getInstance().initAds(context);
            }
        } catch (ClassCastException e) {
            // Bad info maps surface here as cast or null errors from loadInfo, and the page closes
            // with a toast.
            e.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();

            finish();
        } catch (NullPointerException e) {
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Set after the try, so it is skipped when the id path or the failure path returns early.
        removeAdsButton.setOnClickListener(v -> {
            startActivity(new Intent(this, PurchaseActivity.class));
        });
    }


    /**
     * Dismisses a showing progress dialog and resets the DownloadManager listener that loadInfo
     * registered.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        DownloadManager.getInstance().resetListener();
        LogUtils.log(LogUtils.getTag(), "Download Manager reset " + context.toString());
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOWNLOAD_PERMISSION:
                // Only the first result is checked, as each request asks for a single permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_LONG).show();

                    // Resumes the install that installDownloaded deferred while waiting for this
                    // permission.
                    if (pendingDownloadPath != null)
                        installAddon(pendingDownloadPath);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_SKIN_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_LONG).show();

                    // A copy of the saved entry replays the skin dialog now that permission is
                    // held, then the pending entry is cleared.
                    if (pendingSkinData != null) {
                        HashMap params = new HashMap();
                        params.putAll(pendingSkinData);
                        handleSkinDownload(params);
                        pendingSkinData = null;
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_LONG).show();
                }
                break;
            // Other request codes go to the superclass, with any exception only printed.
            default:
                try {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
        }
    }

    /**
     * Each resume may request an interstitial with the resume ratio, which is 0 without remote
     * config.
     */
    @Override
    public void onResume() {
        super.onResume();
        double ratio = 0.0d;
        if (AdFlags.defaultEnabled) {
            if (remoteConfig != null) {
                ratio = remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble();
            }
            Log.d("ADS____", "onResume: ");
            AdManager.getInstance().showInterstitial(context, ratio, null);
        }
    }

    /**
     * Rebuilds every download row on the main thread. Each row reads Install when the file is on
     * disk and is not a .png, otherwise Download, and shows its bar when DownloadManager reports
     * it downloading.
     */
    public void refreshDownloadList() {
        if (downloads == null) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                downloadContainer.removeAllViewsInLayout();

                if (AdFlags.premium) {
                    boolean isShowAd = AdFlags.defaultEnabled;
                }

                int itemCount = 0;

                for (Object obj : downloads) {
                    if (obj instanceof HashMap) {
                        HashMap map = (HashMap) obj;

                        View cellView = getLayoutInflater().inflate(R.layout.item_download, null, false);
                        // Entries without a url string are skipped and get no row or key.
                        final String url = ObjectConverter.castOrDefault(map.get("url"), String.class, "");
                        if (url.length() == 0) {
                            continue;
                        }

                        final String key = AddonUtils.urlToKey(url);

                        TextView refTypeView = null;

                        String title = ObjectConverter.castOrDefault(map.get("title"), String.class, "");
                        title = "(" + title + ")";
                        String fileSizeString = null;

                        if (map.containsKey("length")) {
                            // length may be any number form; it is parsed as a double and
                            // truncated, so "2048.0" gives 2048 bytes.
                            fileSizeString = " - " + AddonUtils.formatFileSize((long) Double.parseDouble(String.valueOf(map.get("length"))), true);
                            title += fileSizeString;
                        }

                        ImageView iconView;
                        iconView = cellView.findViewById(R.id.img_icon);
                        refTypeView = cellView.findViewById(R.id.txt_ref_type);

                        TextView refTitleView = cellView.findViewById(R.id.txt_ref_title);
                        refTypeView.setText(DownloadManager.getInstance().isDownloaded(context, addonId, url) && !url.toLowerCase().endsWith(".png") ?
                                getString(R.string.install) : getString(R.string.download));

                        final boolean isDownloading = DownloadManager.getInstance().isDownloading(url);
                        ProgressBar progressBar = cellView.findViewById(R.id.progress);
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setTag(url);

                        if (isDownloading) {
                            LogUtils.log(LogUtils.getTag(), "Downloading ::: " + url);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(0);
                        }

                        if (fileSizeString != null) {
                            SpannableString spStr = new SpannableString(title);
                            // The size part, from " - " on, is drawn at 70 percent while the
                            // bracketed title keeps full size.
                            int start = title.indexOf(fileSizeString);
                            spStr.setSpan(new RelativeSizeSpan(0.7f), start, start + fileSizeString.length(), 0);

                            refTitleView.setText(spStr, TextView.BufferType.SPANNABLE);
                        } else {
                            refTitleView.setText(title);
                        }

                        // Reference content area click
                        cellView.findViewById(R.id.btn_content).setTag(map);
                        // The map is tagged on the button so the click handler, and the
                        // performClick from onActivityResult, work with this row's entry.
                        cellView.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // State is read again at click time, since it can change after the
                                // row was built.
                                final boolean isDownloading = DownloadManager.getInstance().isDownloading(url);
                                final boolean isDownloaded = DownloadManager.getInstance().isDownloaded(context, addonId, url);

                                LogUtils.log(LogUtils.getTag(), "Download ::: " + v.getTag() + " ::: " + isDownloaded);
                                // A running download offers to stop; otherwise .png skins go to
                                // the skin dialog, files not on disk download, and files on disk
                                // install after an interstitial.
                                if (isDownloading) {
                                    showStopDownloadDialog(url);
                                } else if (isDownloading && !isDownloaded) {
                                    LogUtils.log(LogUtils.getTag(), "Downloading ::: " + key);
                                } else {
                                    Log.d("111_AddonDetailActivity", "onClick: " + v.getTag());
                                    HashMap map = (HashMap) v.getTag();
                                    if (handleSkinDownload(map))
                                        return;

                                    if (!isDownloaded) {
                                        boolean showAds = shouldShowDownloadAd(map);
                                        // Interstitial before downloading when ads are on and the
                                        // entry has no ad key or shouldShowDownloadAd matches its
                                        // type. The ratio is 1 without remote config and 0 for
                                        // entries marked interruptable false.
                                        if ((map.containsKey("ad") == false || showAds) && AdFlags.defaultEnabled) {
                                            double ratio = 1.d;
                                            if (remoteConfig != null) {
                                                ratio = remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble();
                                            }
                                            if (map.containsKey("interruptable") && ((boolean) map.get("interruptable") == false)) {
                                                ratio = 0.d;
                                            }

                                            AdManager.getInstance().showInterstitial(context, ratio, new AdManager.DismissListener() {
                                                @Override
                                                public void onDismiss() {
                                                    LogUtils.log(LogUtils.getTag(), "ADS] [Interstitial] Interstitial Ads dismissed.. download");
                                                }
                                            });
                                        }

                                        String hash = null;
                                        if (map.containsKey("md5")) {
                                            hash = map.get("md5").toString();
                                        }

                                        String downloadUrl = null;
                                        if (map.containsKey("url")) {
                                            downloadUrl = String.valueOf(map.get("url"));
                                        }

                                        Log.d("_111", "onClick: " + map + " - " + hash);
                                        // downloadFile rejects a null md5, so an entry without md5
                                        // shows the invalid-hash error instead of downloading.
                                        downloadFile(addonId, downloadUrl, hash, progressBar, null);
                                    } else {
                                        String downloadUrl = null;
                                        if (map.containsKey("url")) {
                                            downloadUrl = String.valueOf(map.get("url"));
                                        }
                                        installWithAd(downloadUrl);
                                    }
                                }
                            }
                        });

                        // Same key that progress, completion and the AdflyActivity result look up.
                        downloadViews.put(key, cellView);
                        downloadContainer.addView(cellView);

                        itemCount += 1;
                        //Add Separator here..
                        if (itemCount < downloads.size()) {
                            // A 16 dp transparent spacer follows each row while fewer rows than
                            // list entries have been added.
                            View separator = new View(context);

                            separator.setBackgroundColor(Color.TRANSPARENT);
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(16));
                            separator.setLayoutParams(params);
                            downloadContainer.addView(separator);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when remote config exists, the entry has an ad map, and its type equals
     * one of the comma-separated names in disabled_download_ad_formats, ignoring case and spaces.
     * Value "video, banner" with type "Banner" gives true; a non-map ad entry gives false.
     */
    public boolean shouldShowDownloadAd(HashMap itemMap) {
        if (remoteConfig == null) {
            return false;
        }
        String disabledTypes = remoteConfig.getValue("disabled_download_ad_formats").asString();

        if (itemMap.containsKey("ad") == false) {
            return false;
        }
        try {
            String strAdTypes = String.valueOf(((Map) itemMap.get("ad")).get("type"));
            if (strAdTypes != null && strAdTypes.length() > 0 && !strAdTypes.equalsIgnoreCase("null")) {
                String[] arrDisabledTypes = disabledTypes.split(",");
                for (String str : arrDisabledTypes) {
                    if (strAdTypes.toLowerCase().contentEquals(str.trim().toLowerCase())) {
                        return true;
                    }
                }
            }
        } catch (ClassCastException e) {
        } catch (NullPointerException ne) {
        }

        return false;
    }

    /**
     * Negative progress hides the row's bar; other values show it and set it. URLs with no row in
     * downloadViews are ignored.
     */
    public void updateDownloadProgress(String url, Integer progress) {
        final String key = AddonUtils.urlToKey(url);

        if (downloadViews.containsKey(key) == false) {
            return;
        }

        if (downloadViews.get(key) instanceof View == false) {
            return;
        }

        View cellView = (View) downloadViews.get(key);

        ProgressBar progressBar = cellView.findViewById(R.id.progress);

        if (progress < 0) {
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Logs only when the value changes.
        if (progressBar.getProgress() != progress) {
            LogUtils.log(LogUtils.getTag(), "Download Manager : " + progress + " percent.." + url + " :: " + context.toString());
        }
        progressBar.setProgress(progress);
    }

    /**
     * Returns false for entries without a .png url, so the caller goes on with the normal
     * download. For skins it shows a two-item dialog and returns true even when the dialog cannot
     * show.
     */
    public boolean handleSkinDownload(HashMap map) {
        if (map.containsKey("url") == false) {
            return false;
        }

        String url = String.valueOf(map.get("url"));

        if (!url.endsWith(".png")) {
            return false;
        }

        Log.d("111_AddonDetailActivity", "checkSkinFile: " + map);
        String hash = "";
        if (map.containsKey("md5"))
            hash = map.get("md5").toString();

        try {
            new MaterialDialog.Builder(context)
                    .items(
                            getString(R.string.dialog_skin_option_save_photo),
                            getString(R.string.dialog_skin_option_how_to)
                    )
                    .itemsCallback((dialog, itemView, position, text) -> {
                        if (position == 0) {
                            //check permission
                            if (AddonDetailActivity.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_SKIN_PERMISSION)) {
                                // Without the permission, the entry waits in pendingSkinData until
                                // the grant replays this method.
                                LogUtils.log(LogUtils.getTag(), "Permission Requested...");
                                pendingSkinData = map;
                                return;
                            }

                            Log.d("_111", "onSelection: " + "");
                            // The empty hash passes downloadFile's null check; with no progress
                            // bar, downloadFile returns right after starting, skipping the stat,
                            // the bundle save and its log event.
                            downloadFile(addonId, url, "", null, null);
                        } else if (position == 1) {
                            Intent intent = new Intent(context, HelpActivity.class);
                            intent.putExtra("WEBVIEW_TITLE", text.toString());

                            // The tutorial URL stays empty when remoteConfig is null, as the
                            // thrown exception is caught.
                            String tutorialUrl = "";
                            try {
                                LogUtils.log(LogUtils.getTag(), "Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                tutorialUrl = remoteConfig.getValue("skin_import_tutorial_url").asString();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("WEBVIEW_URL", tutorialUrl);
                            startActivity(intent);
                        }

                        dialog.dismiss();
                    })
                    .show();
        } catch (MaterialDialog.DialogException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Hides the row's bar and sets its label: Install after a successful non-.png download,
     * Download otherwise.
     */
    public void completeDownloadButton(final String url, boolean completed) {
        String key = AddonUtils.urlToKey(url);

        if (downloadViews.containsKey(key) == false) {
            return;
        }

        if (downloadViews.get(key) instanceof View == false) {
            return;
        }

        View cellView = (View) downloadViews.get(key);
        ImageView iconView = cellView.findViewById(R.id.img_icon);
        TextView refTypeView = cellView.findViewById(R.id.txt_ref_type);

        ProgressBar progressBar = cellView.findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);


        int optionInstallText = R.string.download;

        if (completed && !url.toLowerCase().endsWith(".png")) {
            Log.d("111_AddonDetailActivity", "completeDownloadButtons: " + 2107);
            optionInstallText = R.string.install;
        }

        refTypeView.setText(getString(optionInstallText));

        LogUtils.log(LogUtils.getTag(), "Download Manager : downloaded [" + completed + "] url : " + url + " :: " + context.toString());
    }

    /**
     * Starts a download into a per-add-on folder. It stops early on a null url or hash, shows a
     * dialog when DownloadManager refuses, and only with a progress bar sends the download stat,
     * saves downloadBundle and logs the start.
     */
    public void downloadFile(String addonId, String url, String md5Hash, ProgressBar progressBar, String desFileName) {
        if (md5Hash == null || url == null) {
            Log.d("111", "downloadWithUrl: INVALID_HASH");
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }

        String directory = DownloadManager.getInstance().getFilesSubDir(context, Environment.DIRECTORY_DOWNLOADS);

        // The file name is the last path segment of the url, unless desFileName replaces it.
        String desFile = url.substring(url.lastIndexOf("/"));
        desFile = desFile.replace("/", "");

        if (desFileName != null) {
            desFile = desFileName;
        }

        if (!directory.endsWith("/")) {
            directory += "/";
        }
        // Files go into a subfolder named after addonId under the Downloads files directory.
        directory += "/" + addonId + "/";

        Log.d("_111", "downloadWithUrl: " + md5Hash);
        // A false return means DownloadManager refused the download, which this page reports as
        // too many downloads.
        if (!DownloadManager.getInstance().startDownload(url, directory + desFile, md5Hash, downloadListener)) {
            MessageUtils.showDialog(context, getString(R.string.error_too_many_downloads_exist));

            AnalyticsHelper.getInstance().logEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
            return;
        } else {
            if (progressBar == null)
                return;
            AddonClient.getInstance().sendDownloadStat(context, addonId);
            if (downloadBundle != null)
                downloadBundle.save(context);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }

        AnalyticsHelper.getInstance().logEvent("Download Start", new Gson().fromJson("{'addonid':'" + this.addonId + "', 'url':'" + url + "', 'md5':'" + md5Hash + "'}", Map.class));
    }
}
