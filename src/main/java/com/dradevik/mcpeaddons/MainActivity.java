/*
 * The app's home screen: it wires up push notifications, Firebase remote config, ads, analytics
 * and a periodic notification worker, then builds a four-tab pager. Network work (addon stats,
 * user messages, Facebook re-auth) runs through the AddonClient singleton on background threads,
 * and every result is posted back through mainHandler. Because of this, onCreate must create
 * mainHandler before any of those calls start. A notification URL moves from the OneSignal open
 * handler, through SharedPreferences, to onResume, which opens it. The static interstitial fields
 * and dismissListener are shared app-wide by showInterstitialAd.
 */
package com.dradevik.mcpeaddons;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;

import com.amazon.device.ads.InterstitialAd;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.dradevik.mcpeaddons.fragment.CategoryFragment;
import com.dradevik.mcpeaddons.fragment.MoreFragment;
import com.dradevik.mcpeaddons.fragment.SearchFragment;
import com.dradevik.mcpeaddons.manage.ManageAddonsFragment;
import com.modsforminecraft.mcpeaddons.R;
import com.notify.NotifyScheduler;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsHelper;
import utils.ConfigHelper;
import utils.DynamicLinkManager;
import utils.LogUtils;
import utils.JsonConverter;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared app-wide; showInterstitialAd falls back to this AdMob interstitial only when the
     * Amazon one is absent or not ready.
     */
    public static com.google.android.gms.ads.InterstitialAd admobInterstitial;
    /**
     * Preferred interstitial: showInterstitialAd checks it first and shows it only when it is
     * non-null and reports isReady.
     */
    public static InterstitialAd amazonInterstitial;

    /**
     * Holds the caller's callback while an interstitial is on screen. It is static, so only one
     * pending listener exists at a time, and a later showInterstitialAd call replaces an earlier
     * one.
     */
    public static DismissListener dismissListener;

    /**
     * Created in onCreate; the stats and message threads, showProgress and hideProgress all post
     * to it, so none of them may run before onCreate.
     */
    public Handler mainHandler;
    private ViewPager viewPager;
    /**
     * The tab view currently tinted with selectedTabColor; onPageSelected resets it to
     * defaultTabColor before tinting the newly selected tab.
     */
    public View selectedTabView;
    public SmartTabLayout tabLayout;
    private CallbackManager callbackManager;
    private Dialog reauthDialog;

    public int defaultTabColor;
    public int selectedTabColor;
    /**
     * Assigned only when Play services are available in onCreate, so it can stay null;
     * onOptionsItemSelected handles the resulting NullPointerException.
     */
    public FirebaseRemoteConfig remoteConfig;
    /**
     * Created lazily by whichever of showProgress or hideProgress runs first, then reused by both.
     */
    public ProgressDialog progressDialog;
    /**
     * True from the start of a getMessages request until its result is handled on the main thread,
     * so fetchUserMessage skips overlapping requests.
     */
    public boolean userMessageFetching = false;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * finishes the activity.
     */
    public boolean exitPending = false;
    Dialog userMessageDialog;
    public SharedPreferences notificationPrefs;
    /**
     * Index of the last page reported by onPageSelected; it stays 0 until the user changes pages.
     */
    public int currentPage;


    /**
     * The listener runs right here unless an ad is actually shown; in that case it is only parked
     * in dismissListener.
     */
    public static void showInterstitialAd(double probability, DismissListener listener) {

        // When the probability check fails, no ad is shown and the listener is called at once,
        // without storing it.
        if (!AddonListAdapter.shouldShowAd(probability)) {
            if (listener != null)
                listener.onDismiss();
            return;
        }

        // Stored before either show call, so the listener is in place by the time the ad is on
        // screen.
        LogUtils.log(LogUtils.getTag(), "Ads Show..");
        dismissListener = listener;

        // Amazon is tried first, then AdMob; each needs a non-null instance that reports itself
        // ready or loaded.
        if (amazonInterstitial != null && amazonInterstitial.isReady()) {
            LogUtils.log(LogUtils.getTag(), "Amazon Interstitial Show..");
            amazonInterstitial.showAd();
        } else if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            LogUtils.log(LogUtils.getTag(), "Admob Interstitial Show..");
            admobInterstitial.show();
        } else {
            // No ad is ready, so the parked listener is run and cleared at once and the caller
            // continues as if an ad had closed.
            if (dismissListener != null) {
                dismissListener.onDismiss();
                dismissListener = null;
            }
        }
    }

    /**
     * Index-aligned with tabIcons and tabTitles: setupTabs uses one index into all three arrays,
     * so position 0 gets CategoryFragment, the categories icon and tab_1. The elements are Class
     * objects, cast back in setupTabs.
     */
    private static Object[] tabFragmentClasses() {
        return new Object[]{
                CategoryFragment.class,
                ManageAddonsFragment.class,
                SearchFragment.class,
                MoreFragment.class
        };
    }

    /**
     * Same order as tabFragmentClasses and tabTitles; the custom tab factory reads this array by
     * page position.
     */
    public static int[] tabIcons() {
        return new int[]{
                R.drawable.tab_categories,
                R.drawable.tab_bookmark,
                R.drawable.tab_search,
                R.drawable.tab_more
        };
    }

    /**
     * Its length sets both the number of pages and the offscreen page limit in setupTabs.
     */
    public static int[] tabTitles() {
        return new int[]{
                R.string.tab_1,
                R.string.manage_addons,
                R.string.tab_3,
                R.string.tab_4
        };
    }

    /**
     * Consumes the URL that the OneSignal open handler in onCreate saved, and removes it before
     * launching HelpActivity so a later onResume does not open it again.
     */
    private void openPendingNotificationUrl() {
        SharedPreferences sharedPreferences = getSharedPreferences("OPEN_WITH_NOTIFICATION", MODE_PRIVATE);
        String url = sharedPreferences.getString("url", null);
        if (url != null) {
            sharedPreferences.edit().remove("url").apply();
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            intent.putExtra("WEBVIEW_TITLE", "News");
            intent.putExtra("WEBVIEW_URL", url);
            startActivity(intent);
        }
    }

    /**
     * Shows the re-auth dialog only when all of these hold: the login provider is "facebook" (any
     * case), the user has not opted out, and the current access token exists with expired data
     * access.
     */
    private void checkFacebookReauth() {

        String loginProvider = AddonClient.getInstance().getLoginProvider();
        LogUtils.log(LogUtils.getTag(), "Login Provider : " + loginProvider);

        // onActivityResult forwards to callbackManager without a null check, so this call from
        // onCreate makes sure a manager is registered.
        if (callbackManager == null) {
            initFacebookLogin();
        }

        if (loginProvider != null && loginProvider.equalsIgnoreCase("facebook")) {

            // Written as true by the dialog's "no" button, which stops the prompt on later
            // launches.
            boolean notAskReauth = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE).getBoolean("NOT_ASK_FACEBOOK_RE_AUTH", false);
            if (!notAskReauth) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null && accessToken.isDataAccessExpired()) {

                    final Dialog dialog = new Dialog(MainActivity.this);
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_popup_facebook_data_expired, null));

                    TextView textView = dialog.findViewById(R.id.textView);
                    textView.setText(getString(R.string.dialog_reauth_description));

                    // Starts Facebook data-access reauthorization; its result returns through
                    // onActivityResult to callbackManager and then to the callback registered in
                    // initFacebookLogin.
                    dialog.findViewById(R.id.dialog_popup_reauth).setOnClickListener(v -> {
                        LoginManager.getInstance().reauthorizeDataAccess(MainActivity.this);
                        dialog.dismiss();
                    });

                    dialog.findViewById(R.id.dialog_popup_no).setOnClickListener(v -> {
                        Toast.makeText(MainActivity.this, getString(R.string.dialog_reauth_set_description), Toast.LENGTH_LONG).show();
                        getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE).edit().putBoolean("NOT_ASK_FACEBOOK_RE_AUTH", true).apply();
                        dialog.dismiss();
                    });

                    // "Later" only closes the dialog and stores nothing, so the prompt appears
                    // again on the next launch while the token is still expired.
                    dialog.findViewById(R.id.dialog_popup_later).setOnClickListener(v -> dialog.dismiss());

                    // Not cancelable, so the user must choose one of the three buttons to close
                    // it.
                    dialog.setCancelable(false);
                    dialog.show();
                    // Kept so that onDestroy can dismiss the dialog if it is still showing.
                    reauthDialog = dialog;
                }
            }
        }
    }

    /**
     * Multiplies by the system display density and truncates the result; for example, 10 dp at
     * density 2.75 gives 27.5, returned as 27 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * When the IS_REMOVED_ADS config value is true, the native ad unit id is left empty; otherwise
     * it comes from string resources.
     */
    private void initAds() {

        String nativeAdId = "";
        if (ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class)) {

            nativeAdId = "";
        } else {
            nativeAdId = getString(R.string.admob_native_advanced_unit_id);

        }

        //Initialize ad specific object.
        com.dradevik.mcpeaddons.AdManager.getInstance().initAds(this);
        // Both AdFlags fields are set before the native ad loads below are started.
        AdFlags.nativeAdUnitId = nativeAdId;
        AdFlags.token = nativeAdId;

        //Load Native Ads
        com.dradevik.mcpeaddons.AdManager.getInstance().loadNativeAds(this, null);
        com.dradevik.mcpeaddons.AdManager.getInstance().loadSearchNativeAds(this, null);
    }

    /**
     * Registers a single LoginManager callback that receives results routed through
     * callbackManager. On success the new token is passed to AddonClient.reauthenticate, with a
     * progress dialog shown around the request.
     */
    private void initFacebookLogin() {

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        LogUtils.log(LogUtils.getTag(), "FACEBOOK] success..");
                        showProgress();
                        // hideProgress and the result toast run inside the reauthenticate
                        // callback, so the dialog stays up until the server answers.
                        AddonClient.getInstance().reauthenticate(loginResult.getAccessToken(), (success, errorMessage, response) -> {
                            LogUtils.log(LogUtils.getTag(), "Re-auth result " + success);
                            hideProgress();
                            Toast.makeText(MainActivity.this, success ? getString(R.string.dialog_reauth_success) : getString(R.string.dialog_reauth_failed), Toast.LENGTH_SHORT).show();
                        });

                    }

                    @Override
                    public void onCancel() {
                        LogUtils.log(LogUtils.getTag(), "FACEBOOK] canceled..");
                        Toast.makeText(MainActivity.this, getString(R.string.dialog_reauth_set_description), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        LogUtils.log(LogUtils.getTag(), "FACEBOOK] error..");
                        String message = e.getMessage();

                        // A null or empty exception message is replaced by the generic failure
                        // string, so the toast is never blank.
                        if (message == null || message.length() == 0) {
                            message = getString(R.string.dialog_reauth_failed);
                        }
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Requests addon stats on a new thread and handles the answer on mainHandler. On success it
     * stores the addon count and the fetch time in whole seconds; on failure it stores nothing.
     */
    private void fetchAddonStats() {

        new Thread() {

            @Override
            public void run() {


                AddonClient.getInstance().getAddonStats((success, errorMessage, response) -> {

                    mainHandler.post(() -> {

                        if (success) {

                            try {
                                // The response is treated as a JSONObject and converted to a map;
                                // a JSONException is only logged, so earlier stored values stay
                                // unchanged.
                                Map<String, Object> data = JsonConverter.toMap((JSONObject) response);
                                SharedPreferences sharedPreferences = getSharedPreferences("PREF_MCPE_ADDONS", MODE_PRIVATE);
                                sharedPreferences.edit().putInt("PREF_ADDON_COUNT", (int) data.get("count")).apply();
                                // Milliseconds are divided down to whole seconds, so 12,345,678 ms
                                // is stored as 12,345.
                                sharedPreferences.edit().putLong("PREF_LAST_TIME_SEC", System.currentTimeMillis() / 1000).apply();

                                LogUtils.log(LogUtils.getTag(), "STAT :::: " + sharedPreferences.getInt("PREF_ADDON_COUNT", 0) + " :: " + sharedPreferences.getLong("PREF_LAST_TIME_SEC", 0));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                });
            }
        }.start();
    }

    /**
     * Reads both tab colors, installs a custom tab view factory, then adds one pager page per
     * title using the fragment class at the same index.
     */
    private void setupTabs() {

        selectedTabColor = ContextCompat.getColor(this, R.color.tabs_selected);
        defaultTabColor = ContextCompat.getColor(this, R.color.tabs_default);

        viewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);

        final LayoutInflater tabViewInflater = LayoutInflater.from(tabLayout.getContext());


        // The factory runs once per position. Position 0 is drawn selected and recorded in
        // selectedTabView, so the first tab looks active before any page change happens.
        tabLayout.setCustomTabView((container, position, adapter) -> {

            RelativeLayout tabView = (RelativeLayout) tabViewInflater.inflate(R.layout.custom_tab_icon_and_text, container, false);
            TextView valueText = tabView.findViewById(R.id.custom_tab_text);
            valueText.setText(getString(tabTitles()[position]));

            ImageView imageView = tabView.findViewById(R.id.custom_tab_icon);
            imageView.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, tabIcons()[position]));

            View badgeContainer = tabView.findViewById(R.id.custom_tab_badge);
            // The badge area of every tab starts invisible.
            badgeContainer.setVisibility(View.INVISIBLE);

            if (position == 0) {
                valueText.setTextColor(selectedTabColor);
                // MULTIPLY tints the icon drawable with the tab color.
                imageView.setColorFilter(selectedTabColor, PorterDuff.Mode.MULTIPLY);
                selectedTabView = tabView;
            } else {
                valueText.setTextColor(defaultTabColor);
                imageView.setColorFilter(defaultTabColor, PorterDuff.Mode.MULTIPLY);
            }

            return tabView;
        });

        FragmentPagerItems pages = new FragmentPagerItems(this);
        int i = 0;
        for (int title : tabTitles()) {

            // i advances in step with the title loop, so title k is paired with
            // tabFragmentClasses()[k]; each page gets an empty Bundle.
            pages.add(FragmentPagerItem.of(getString(title), (Class) tabFragmentClasses()[i], new Bundle()));
            i++;
        }

        FragmentPagerItemAdapter adapter =
                new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        viewPager.setAdapter(adapter);
        // The limit equals the tab count (4), so every fragment stays alive while the user swipes
        // between tabs.
        viewPager.setOffscreenPageLimit(tabTitles().length);

        tabLayout.setViewPager(viewPager);
        // The listener is set on SmartTabLayout, which is also driving the pager's own page
        // changes.
        tabLayout.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Keeps the tab tints in step with the selected page, records currentPage and logs an
     * analytics event for each selection.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Untints the previous tab before the new one is tinted, so exactly one tab shows the
            // selected color.
            if (selectedTabView != null) {

                ImageView icon = selectedTabView.findViewById(R.id.custom_tab_icon);
                TextView valueText = selectedTabView.findViewById(R.id.custom_tab_text);
                valueText.setTextColor(defaultTabColor);
                icon.setColorFilter(defaultTabColor, PorterDuff.Mode.MULTIPLY);
            }
            LogUtils.info(LogUtils.getTag(), "Page selected : " + position);
            // getTabAt returns the view built by the custom factory, so it contains
            // custom_tab_text and custom_tab_icon.
            TextView valueText = tabLayout.getTabAt(position).findViewById(R.id.custom_tab_text);
            ImageView icon = tabLayout.getTabAt(position).findViewById(R.id.custom_tab_icon);

            valueText.setTextColor(selectedTabColor);
            icon.setColorFilter(selectedTabColor, PorterDuff.Mode.MULTIPLY);
            selectedTabView = tabLayout.getTabAt(position);
            currentPage = position;

            // Builds a one-entry JSON object from the tab title and parses it into a map; for
            // example, a title of Search gives {tab=Search}.
            Map<String, String> selectedTabEvent = new Gson().fromJson("{'tab':'" + valueText.getText() + "'}", Map.class);
            AnalyticsHelper.getInstance().logEventDetails("TAB Selected", selectedTabEvent);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

            // Any change in scroll state hides the soft keyboard, for example when swiping away
            // from the search tab.
            AddonUtils.hideKeyboard(MainActivity.this);
        }
    };

    /**
     * Shows at most one message dialog at a time, and only when a message id is present. Any
     * exception while building it is printed and no dialog appears.
     */
    public void showUserMessage(String username, String message, String acknowledge, String userMessageId) {

        if (userMessageDialog == null || !userMessageDialog.isShowing()) {

            if (userMessageId != null) {


                try {

                    userMessageDialog = new Dialog(this);
                    userMessageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    userMessageDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    userMessageDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_popup_user_message, null));

                    // A toggle: its selected state at the moment the button is pressed decides
                    // whether the message gets acknowledged.
                    final ImageButton imageButton = userMessageDialog.findViewById(R.id.checkbox);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            imageButton.setSelected(!imageButton.isSelected());
                        }
                    });

                    userMessageDialog.findViewById(R.id.button).setOnClickListener(v -> {

                        if (imageButton.isSelected()) {
                            // Only a selected toggle starts UserMessageAcknowledger with this
                            // message id; in every case the dialog is dismissed.
                            new UserMessageAcknowledger(MainActivity.this, userMessageId).start();
                        }
                        userMessageDialog.dismiss();
                    });

                    SpannableString messageSpan = null;

                    // Every [USERNAME] placeholder is replaced, but only the first occurrence of
                    // the name is colored. For example, "Hi [USERNAME]!" with Alex becomes "Hi
                    // Alex!", with the span covering characters 3 to 7.
                    if (message.contains("[USERNAME]")) {
                        if (username != null) {
                            message = message.replace("[USERNAME]", username);
                            messageSpan = new SpannableString(message);

                            messageSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#267505")),
                                    message.indexOf(username),
                                    message.indexOf(username) + username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else {
                            // Without a username, the placeholder is removed and the text is shown
                            // without color.
                            message = message.replace("[USERNAME]", "");
                        }
                    }
                    TextView textView = userMessageDialog.findViewById(R.id.message);
                    if (messageSpan != null) {
                        textView.setText(messageSpan, TextView.BufferType.SPANNABLE);
                    } else {
                        textView.setText(message);
                    }

                    TextView ackText = userMessageDialog.findViewById(R.id.button);
                    // A null acknowledge leaves the button text from the layout.
                    if (acknowledge != null) {
                        ackText.setText(acknowledge);
                    }

                    userMessageDialog.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Posted to mainHandler so callers on any thread can use it; the dialog uses MyTheme and
     * cannot be cancelled, and an IllegalArgumentException from show is only printed.
     */
    public void showProgress() {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    if (progressDialog == null) {

                        progressDialog = new ProgressDialog(MainActivity.this, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }

                    progressDialog.show();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the dialog if none exists yet, so dismiss always has a target even when showProgress
     * never ran.
     */
    public void hideProgress() {

        mainHandler.post(() -> {

            try {

                if (progressDialog == null) {

                    progressDialog = new ProgressDialog(MainActivity.this, R.style.MyTheme);
                    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                    progressDialog.setCancelable(false);
                }

                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Runs only for a logged-in user. userMessageFetching prevents a second fetch while one is in
     * flight.
     */
    public void fetchUserMessage() {

        if (AddonClient.getInstance().getUserId() != null) {
            if (!userMessageFetching) {
                userMessageFetching = true;
                // The request runs on a new thread and its result is handled on mainHandler. Each
                // of the four fields is optional: a missing key stays null, and a present one is
                // turned into a string with String.valueOf.
                new Thread() {

                    @Override
                    public void run() {

                        AddonClient.getInstance().getMessages(new AddonClient.ResponseCallback() {
                            @Override
                            public void onResult(boolean success, String errorMessage, Object response) {

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        LogUtils.log(LogUtils.getTag(), "USER MESSAGE : " + response);

                                        if (success) {

                                            try {
                                                Map<String, Object> data = JsonConverter.toMap((JSONObject) response);

                                                String username = null;
                                                String userMessage = null;
                                                String ackText = null;
                                                String messageId = null;
                                                if (data.containsKey("username")) {
                                                    username = String.valueOf(data.get("username"));
                                                }
                                                if (data.containsKey("message")) {
                                                    userMessage = String.valueOf(data.get("message"));
                                                }
                                                if (data.containsKey("button")) {
                                                    ackText = String.valueOf(data.get("button"));
                                                }
                                                if (data.containsKey("message_id")) {
                                                    messageId = String.valueOf(data.get("message_id"));
                                                }

                                                showUserMessage(username, userMessage, ackText, messageId);

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                        }
                                        // Reset whether or not the request succeeded, so a failed
                                        // fetch does not block later calls.
                                        userMessageFetching = false;

                                    }
                                });
                            }

                        });
                    }
                }.start();
            }

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to AppBus on the main thread for other listeners, then to the Facebook
        // callbackManager, which must already exist; checkFacebookReauth in onCreate creates it.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info(LogUtils.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        AppBus.getInstance().postToMain(new ActivityResultData(requestCode, resultCode, data));
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        if (exitPending) {
            super.onBackPressed();
            return;
        }

        // The first press only arms the exit and shows a toast, without finishing the activity.
        exitPending = true;

        Toast.makeText(MainActivity.this, getString(R.string.toast_alert_exit), Toast.LENGTH_SHORT).show();

        // This Handler is bound to the main looper because onBackPressed runs on the main thread;
        // after 2000 ms the exit is disarmed.
        new Handler().postDelayed(() -> exitPending = false, 2000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: mainHandler must exist before anything posts to it, and AddonClient needs
        // its context before the stats, message and re-auth calls made later in this method.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainHandler = new Handler();
        // Phones are locked to portrait; tablets keep free rotation.
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        AdManager.verifyPackage();
        AdManager.loadBannerAd(this);

        AddonClient.getInstance().setContext(this);

        // Notifications received while the app is in focus appear as system notifications. The
        // open handler only saves the payload's url for openPendingNotificationUrl, and any
        // failure, such as missing additional data, is printed and ignored. The received handler
        // does nothing.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(result -> {
                    try {

                        JSONObject notificationData = result.notification.payload.additionalData;

                        LogUtils.getTag();

                        if (notificationData.has("url")) {
                            getSharedPreferences("OPEN_WITH_NOTIFICATION", MODE_PRIVATE)
                                    .edit().putString("url", notificationData.getString("url")).apply();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).setNotificationReceivedHandler(notification -> {


        }).unsubscribeWhenNotificationsAreDisabled(true).init();

        // Dynamic links, topic subscription and remote config are set up only when Play services
        // report SUCCESS.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {


            // Firebase is initialized explicitly only on API 17 and below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                FirebaseApp.initializeApp(this);
            }

            //Dynamic link
            DynamicLinkManager.getInstance().handleIntent(getIntent());

            //Register topic
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            LogUtils.log(LogUtils.getTag(), "IID_TOKEN " + FirebaseInstanceId.getInstance().getToken());

            try {

                if (com.dradevik.mcpeaddons.AdManager.getInstance().isGooglePlayServicesAvailable(this)) {
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(60 * 60).build();
                    remoteConfig.setConfigSettingsAsync(configSettings);
                    remoteConfig.fetch(60 * 1).addOnSuccessListener(aVoid -> {

                        Log.d("LOG_MainActivity", "onCreate: SUCCESS");
                        remoteConfig.activate();

                    }).addOnFailureListener(e -> {

                        Log.d("LOG_MainActivity", "onCreate: FAIL");
                        e.printStackTrace();
                        LogUtils.log(LogUtils.getTag(), "Firebase Fetch Failed");
                    });
                }

            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

        } else {
            LogUtils.log(LogUtils.getTag(), "Google Play Service.... " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this));
        }
        // ENABLE_NOTIFY defaults to true here, so the worker is scheduled on first launch and the
        // flag is then written out as true.
        notificationPrefs = getSharedPreferences("NOTIFICATIONS", MODE_PRIVATE);
        notifyScheduler = NotifyScheduler.getInstance(this);
        if (notificationPrefs.getBoolean("ENABLE_NOTIFY", true) && !notifyScheduler.isScheduled("com.dradevik.mcpeaddons.worker")) {
            notifyScheduler.schedule();
            notificationPrefs.edit().putBoolean("ENABLE_NOTIFY", true).apply();
        }
        // observeForever keeps this observer active regardless of the activity lifecycle. When the
        // first WorkInfo reaches a finished state and notifications are enabled, the worker is
        // scheduled again; the flag defaults to false in this check.
        notifyScheduler.getWorkInfos().observeForever(workInfos -> {
            if (workInfos != null && !workInfos.isEmpty()) {

                WorkInfo workInfo = workInfos.get(0);
                Log.d("LOG_MainActivity", "onCreate: " + workInfos.toString());

                boolean finished = workInfo.getState().isFinished();
                if (notificationPrefs.getBoolean("ENABLE_NOTIFY", false) && finished) {
                    Toast.makeText(this, "finish", Toast.LENGTH_SHORT).show();
                    notifyScheduler.schedule();
                }
            }
        });
        // Ads and tabs are set up before the network fetches, analytics setup, the re-auth check
        // and the user message request.
        initAds();
        setupTabs();
        fetchAddonStats();
        AnalyticsHelper.getInstance().init(this);


        checkFacebookReauth();

        fetchUserMessage();
    }

    /**
     * Assigned in onCreate and read again by the WorkInfo observer.
     */
    private NotifyScheduler notifyScheduler;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Dismisses a showing re-auth dialog, resets the native ads and cancels every download in
     * DownloadManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (reauthDialog != null && reauthDialog.isShowing()) {
            reauthDialog.dismiss();
        }


        LogUtils.log(LogUtils.getTag(), "Destroy Activity");
        com.dradevik.mcpeaddons.AdManager.getInstance().resetNativeAds();
        DownloadManager.getInstance().cancelAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // Opens HelpActivity with the remote config value "info_url". If remoteConfig is null or
        // the value cannot be read, it falls back to a fixed help page URL.
        if (id == R.id.action_info) {

            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            intent.putExtra("WEBVIEW_TITLE", "Help");

            String webviewUrl;
            try {
                LogUtils.log(LogUtils.getTag(), "Fetch..... " + remoteConfig.getValue("info_url").asString());
                webviewUrl = remoteConfig.getValue("info_url").asString();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                webviewUrl = "https://addons.example/minecraft/help.html";
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                webviewUrl = "https://addons.example/minecraft/help.html";
            }
            intent.putExtra("WEBVIEW_URL", webviewUrl);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every resume, so a notification URL saved while the activity was in the background
     * opens as soon as the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        com.dradevik.mcpeaddons.AdManager.getInstance().refreshNativeAds(MainActivity.this);
        openPendingNotificationUrl();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // mainActivityVisible is true only between onStart and onStop.
        MyApplication.getInstance().mainActivityVisible = true;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so the flag is false whenever the activity is not visible.
        MyApplication.getInstance().mainActivityVisible = false;
    }

    /**
     * Callback for code that asks for an interstitial: showInterstitialAd calls it directly when
     * no ad is shown, and otherwise parks it in dismissListener.
     */
    public interface DismissListener {

        void onDismiss();
    }
}
