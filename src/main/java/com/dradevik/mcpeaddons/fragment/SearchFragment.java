/*
 * Shows a searchable, paged list of add-ons with a sort choice, a row of trending search terms and
 * ad entries mixed into the results. onCreateView creates the main-thread handler, builds the
 * views and fetches the trending terms. performSearch and refresh reset the paging state and call
 * loadItems, which fetches one page on a background thread and posts the answer back through the
 * handler. insertAds then appends the page to the adapter with ad entries placed between items,
 * and the adapter's last-item callback calls loadItems again for the next page. The fields
 * loading, endReached, offset and pageParams carry the paging state between these calls, and an
 * event-bus subscriber passes activity results to onActivityResult while the fragment is started.
 */
package com.dradevik.mcpeaddons.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.AppBus;
import com.dradevik.mcpeaddons.ActivityResultData;
import com.dradevik.mcpeaddons.AddonUtils;
import utils.JsonConverter;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MessageUtils;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;
import com.modsforminecraft.mcpeaddons.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AdManager;
import utils.AnalyticsHelper;
import utils.LogUtils;

public class SearchFragment extends Fragment {

    /**
     * Set from getContext in onCreateView before setupViews runs; used for dialogs and colors, and
     * cast to MainActivity or Activity where needed.
     */
    private Context context;
    private String[] sortOptions;
    private RecyclerView.LayoutManager layoutManager;
    public AddonListAdapter adapter;
    private String query;
    /**
     * Static, so every instance shares it, and each setupViews call overwrites it.
     */
    private static int screenWidth;
    private static boolean isTablet;
    public SwipeRefreshLayout swipeRefresh;
    public View emptyView;
    public EditText searchInput;
    private RecyclerView recyclerView;
    /**
     * Set to true while a page request is in flight; loadItems returns early while it is set, so
     * overlapping scroll callbacks start no second request.
     */
    public boolean loading = false;
    /**
     * Set once a page comes back with no items; loadItems fetches nothing more until refresh or
     * performSearch clears it.
     */
    public boolean endReached = false;
    /**
     * 0, 1 and 2 map to the "latest", "rate" and "download" sort values in loadItems and to the
     * three sort dialog rows.
     */
    public int sortOrder = 0;
    /**
     * Number of server items received so far, not counting ad entries; sent as "start" for the
     * next page.
     */
    public int offset = 0;
    /**
     * The parameters of the latest page request; the answer to any earlier one, which a new search
     * or refresh has replaced, is dropped.
     */
    private HashMap<String, Object> pageParams;
    /**
     * Bound to the main looper and created in onCreateView before setupViews and loadTrending,
     * which both post work to it.
     */
    public Handler handler;
    public LinearLayout trendingForm;
    public ProgressDialog progressDialog;
    /**
     * Registered with the bus in onStart and unregistered in onStop, so only results published
     * while the fragment is started reach onActivityResult through it.
     */
    private Object eventSubscriber = new Object() {
        @Subscribe
        public void onResult(ActivityResultData result) {
            onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
        }
    };
    /**
     * Each ad entry gets the current value as "IDX" and then increments it; nothing here resets
     * it, so indices keep rising across searches and refreshes.
     */
    private int adCount = 0;

    /**
     * Needs context and handler to be set already; onCreateView sets both first.
     */
    private void setupViews(View view) {

        isTablet = isLargeScreen(context);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;

        recyclerView = view.findViewById(R.id.gv_list);

        view.findViewById(R.id.btn_right).setOnClickListener(view1 -> {
            showSortDialog();
        });

        // Tablets get one column per 300 dp of width. For example, with a 1200 px wide screen at
        // density 2.0, dp(300) is 600, so 1200 / 600 gives 2 columns. Phones always get 1 column,
        // a result of 0 becomes 1, and anything above 3 is capped at 3.
        int spanCount = screenWidth / dp(300);
        if (!isTablet) {
            spanCount = 1;
        } else {
            if (spanCount <= 0)
                spanCount = 1;
        }

        if (spanCount > 3) {
            spanCount = 3;
        }

        // A single column uses the grid manager, while two or three columns use the vertical
        // staggered grid.
        if (spanCount == 1) {
            layoutManager = new WrapContentGridLayoutManager(context, spanCount);
        } else {
            layoutManager = new WrapContentStaggeredGridLayoutManager(spanCount,
                    StaggeredGridLayoutManager.VERTICAL);
        }

        recyclerView.setLayoutManager(layoutManager);

        // The adapter runs this callback when its last item is reached. loadItems decides for
        // itself whether to fetch, and ads are reloaded only when more pages may follow and
        // MainActivity reports page 2 as current.
        adapter = new AddonListAdapter(context, spanCount, () -> {

            LogUtils.error(LogUtils.getTag(), "Last Item Viewd..");
            loadItems();

            if (!endReached) {
                if (context instanceof MainActivity) {
                    if (((MainActivity) context).getCurrentPage() == 2) {

                        LogUtils.error(LogUtils.getTag(), "Last Item Viewed.. Reload Ads Search");
                        com.dradevik.mcpeaddons.AdManager.getInstance().reloadAdsIfNeeded(context);
                    }
                }
            }
        });
        adapter.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        recyclerView.setHasFixedSize(false);

        emptyView = view.findViewById(R.id.txt_empty);
        // Starts out visible because the list is empty until a search or refresh loads items.
        emptyView.setVisibility(View.VISIBLE);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);

        swipeRefresh.setColorSchemeResources(R.color.dialog_sort_selected);

        searchInput = view.findViewById(R.id.etxt_search);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Trending terms are offered only while the input is empty. Clearing the text also
                // empties the result list, so the empty view is updated afterwards.
                setTrendingVisible(searchInput.getText().length() == 0);

                if (searchInput.getText().length() == 0 && adapter != null) {


                    adapter.clearAddons();
                    adapter.notifyDataSetChanged();

                    setEmptyVisible((adapter.getItemCount() == 0));
                }
            }
        });

        searchInput.setOnEditorActionListener((textView, action, keyEvent) -> {

            // Key-up events are ignored so that a single Enter press searches once.
            if ((keyEvent != null && keyEvent.getAction() != KeyEvent.ACTION_DOWN))
                return false;

            // The search runs for the IME search action, for an Enter key event, or for any action
            // that comes with no key event.
            if (action != EditorInfo.IME_ACTION_SEARCH && keyEvent != null && keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }

            LogUtils.error(LogUtils.getTag(), "Search  : event clicked " + keyEvent + " : " + action);

            performSearch();

            return true;
        });

        // This handler first shows an interstitial through utils.AdManager. performSearch then
        // calls the other AdManager, in com.dradevik.mcpeaddons, for its search interstitial.
        view.findViewById(R.id.btn_search).setOnClickListener(view1 -> {
            AdManager.showInterstitialAd(null);
            performSearch();
        });

        trendingForm = view.findViewById(R.id.trending_form);

        // Created here up front; showProgress and hideProgress also build it when it is null.
        progressDialog = new ProgressDialog(context, R.style.MyTheme);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.setCancelable(false);
    }

    /**
     * Fetches the trending terms on a background thread and builds their views on the main thread
     * through the handler. Each term becomes a clickable view whose tag holds the text, and a
     * click copies that text into the input and runs the search.
     */
    private void loadTrending() {

        new Thread() {
            public void run() {

                AddonClient.getInstance().searchAddonStats((success, cursor, data) -> handler.post(() -> {
                    if (!success) {
                        MessageUtils.showError(context,
                                (JSONObject) data);
                    } else {
                        try {
                            List items
                                    = JsonConverter.toList((JSONArray) data);
                            LogUtils.error(LogUtils.getTag(), "Trending..... " + items);
                            for (int i = 0; i < items.size(); i++) {
                                // A NullPointerException while building one entry, for example
                                // when getActivity() returns null after the fragment is detached,
                                // skips only that entry.
                                try {
                                    View view = getActivity().getLayoutInflater().inflate(R.layout.item_trending_text, null);

                                    ((TextView) view.findViewById(R.id.trending_text)).setText(items.get(i).toString());
                                    view.setTag(items.get(i).toString());
                                    view.setOnClickListener(v -> {
                                        searchInput.setText((String) v.getTag());
                                        performSearch();
                                    });

                                    trendingForm.addView(view);
                                } catch (NullPointerException e) {

                                }
                            }
                            // Visibility is worked out again after the entries are added, because
                            // setTrendingVisible hides the form whenever it has no children.
                            setTrendingVisible(searchInput.getText().length() == 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })) ;
            }
        }.start();

    }

    /**
     * Converts dp to pixels with the system display density and truncates the result. For example,
     * dp(300) at density 2.0 is 600, and at density 1.5 it is 450.
     */
    public static int dp(int value) {
        return (int) (value * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Masks the size bits out of screenLayout; LARGE and XLARGE both count as large.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the blocking progress dialog, then waits 1000 ms before marking the swipe as
     * refreshing and calling refresh.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            progressDialog.show();
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    refresh();
                }
            }, 1000);
        }
    };

    // Copies the loaded items and places an ad entry at every odd position of the original list
    private void insertAds(List<Object> items) {

        // Entries that are not HashMaps are dropped. Each kept map is copied, so adding to
        // newItems leaves the parsed list untouched.
        List<HashMap> newItems = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof HashMap) {
                newItems.add(new HashMap((HashMap) item));
            }
        }

        // The size is taken before the loop, so inserted ads do not lengthen it. Worked example
        // with A to E: at i=1 an ad goes in at index 1, giving A, ad, B, C, D, E; at i=3 an ad
        // goes in at index 3+1=4, giving A, ad, B, C, ad, D, E.
        int size = newItems.size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (i % 2 == 1 && i > 0) {
                HashMap<String, Object> ad = new HashMap<>();
                ad.put("ADS", true);
                ad.put("IDX", adCount);
                // The adapter is not updated until after the loop, so every ad in one batch gets
                // the same "ID", one more than the adapter's count before the batch.
                ad.put("ID", adapter.getItemCount() + 1);
                ad.put("AD_UNIT_ID", AdFlags.nativeAdUnitId);
                newItems.add((i + count), ad);
                count++;

                adCount++;
            }

        }

        // An empty page changes nothing here. Otherwise the recycled view pool is cleared before
        // the insert is signalled.
        if (newItems.size() > 0) {
            adapter.addAddons(newItems);
            recyclerView.getRecycledViewPool().clear();
            // This assumes addAddons appended to the end, so the inserted range is the last
            // newItems.size() entries.
            adapter.notifyItemRangeInserted(adapter.getItemCount() - newItems.size(), newItems.size());
        }
    }

    /**
     * Posts to the main thread so callers on any thread can use it. An IllegalArgumentException or
     * BadTokenException from showing the dialog is caught and printed.
     */
    private void showProgress() {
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
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * While a request is in flight, a further call only hides the progress dialog and returns.
     */
    public void loadItems() {
        if (loading) {
            hideProgress();
            return;
        }

        // When the end has been reached, this call fetches nothing. It only stops the swipe
        // spinner, hides the progress dialog and updates the empty view.
        if (endReached) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideProgress();
            setEmptyVisible((adapter.getItemCount() == 0));
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        // A sortOrder outside 0 to 2 sends no "sort" key.
        if (sortOrder == 0) {
            params.put("sort", "latest");
        } else if (sortOrder == 1) {
            params.put("sort", "rate");
        } else if (sortOrder == 2) {
            params.put("sort", "download");
        }

        params.put("cat", "all");

        // The first page leaves "start" out; later pages send the running offset.
        if (offset > 0)
            params.put("start", offset);

        // query stays null until the first performSearch, so earlier loads send no "q". After an
        // empty search it is "", and that is still sent as "q".
        if (query != null) {
            params.put("q", query);
        }

        loading = true;
        // Stored on the calling thread before the request starts, so the callback can tell by
        // identity whether a newer request has replaced this one.
        pageParams = params;
        setEmptyVisible(false);
        showProgress();
        new Thread() {
            public void run() {
                AddonClient.getInstance().getAddons(params, (success, cursor, data) ->
                        handler.post(() -> {
                            // A stale answer is dropped before it touches loading, the spinner or
                            // the list; the newer request that replaced it handles those when its
                            // own answer arrives.
                            if (params != pageParams) {
                                return;
                            }

                            loading = false;
                            if (swipeRefresh.isRefreshing()) {
                                swipeRefresh.setRefreshing(false);
                            }

                            if (!success) {
                                MessageUtils.showError(context,
                                        (JSONObject) data);
                            } else {
                                try {

                                    // An answer that is not a JSONArray adds no items and leaves
                                    // offset and endReached as they were.
                                    if (data instanceof JSONArray) {
                                        List items = JsonConverter.toList((JSONArray) data);

                                        insertAds(items);

                                        // Counts every parsed element, ads not included. For
                                        // example, offset 20 plus a page of 20 gives 40, which the
                                        // next request sends as "start".
                                        offset = offset + items.size();
                                        LogUtils.error(LogUtils.getTag(), "ITEM::: Count " + offset);

                                        if (items.size() == 0) {
                                            endReached = true;
                                        }
                                    }

                                    if (adapter.getItemCount() == 0) {
                                        setEmptyVisible(true);
                                    } else {
                                        setEmptyVisible(false);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            hideProgress();

                        }));
            }
        }.start();
    }

    /**
     * Picking a row only sets sortOrder and closes the dialog without reloading; the new order
     * applies on the next loadItems call.
     */
    public void showSortDialog() {
        Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Row positions match the sortOrder values, so the getView override below highlights the
        // row whose position equals sortOrder.
        sortOptions = new String[]{
                getString(R.string.sort_option_1),
                getString(R.string.sort_option_2),
                getString(R.string.sort_option_3)
        };

        ListView listView = dialog.findViewById(R.id.list);

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(context, R.layout.item_more_text, sortOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);

                textView.setTextColor(position == sortOrder
                        ? ContextCompat.getColor(context, R.color.dialog_sort_selected)
                        : ContextCompat.getColor(context, R.color.dialog_sort_default));

                return view;
            }
        };

        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String name =
                    listAdapter.getItem(i);

            LogUtils.log(LogUtils.getTag(), " Option clicked ... ::::" + name);
            // The chosen text is compared with the same three strings to map it back to 0, 1 or 2.
            if (name.contentEquals(getString(R.string.sort_option_1))) {
                sortOrder = 0;
            } else if (name.contentEquals(getString(R.string.sort_option_2))) {
                sortOrder = 1;
            } else if (name.contentEquals(getString(R.string.sort_option_3))) {
                sortOrder = 2;
            }
            dialog.dismiss();
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Mirrors showProgress; when the dialog is null it is created just so that dismiss has
     * something to act on.
     */
    public void hideProgress() {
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
                    e.printStackTrace();
                } catch (WindowManager.BadTokenException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Activity results reach this method both from the framework and from the bus subscriber.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.log(LogUtils.getTag(), "Activity Result..." + data + ", " + requestCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Both request codes are handled the same way, and neither does anything without
                // data and an adapter.
                case 500:
                case 600:

                    if (data == null || adapter == null) {
                        return;
                    }

                    // An "UPDATE_INFO" map replaces the whole entry. Otherwise a non-empty
                    // "EXTRA_ADDON_ID" is required, and a "RATE" map then updates only that
                    // add-on's review stats.
                    if (data.hasExtra("UPDATE_INFO")) {
                        adapter.updateAddon(
                                (HashMap) data.getSerializableExtra("UPDATE_INFO")
                        );
                    } else {

                        String addonId = null;
                        if (data.hasExtra("EXTRA_ADDON_ID")) {
                            addonId = data.getStringExtra("EXTRA_ADDON_ID");
                        }
                        if (addonId == null || addonId.length() == 0) {
                            LogUtils.error(LogUtils.getTag(), "Update falied... empty addonId " + addonId);
                            return;
                        }

                        if (data.hasExtra("RATE")) {
                            adapter.updateReviewStats(addonId,
                                    (HashMap) data.getSerializableExtra("RATE")
                            );
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_search,
                container, false);
        // Must be set before setupViews, which uses context throughout.
        context = getContext();

        // FirebaseRemoteConfig is obtained only when Google Play Services are available.
        if (com.dradevik.mcpeaddons.AdManager.getInstance().isGooglePlayServicesAvailable(context)) {
            FirebaseRemoteConfig.getInstance();
        }
        handler = new Handler(Looper.getMainLooper());
        setupViews(view);

        loadTrending();

        AdManager.verifyPackage();

        return view;
    }

    /**
     * Dismisses a showing dialog and removes every pending callback from the adapter's ad handler.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (adapter != null) adapter.adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.error(LogUtils.getTag(), "Resume.. search");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppBus.getInstance().register(eventSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppBus.getInstance().unregister(eventSubscriber);
    }

    /**
     * With no adapter this only hides the progress dialog. When getUserVisibleHint() is false it
     * returns without reloading.
     */
    public void refresh() {

        if (adapter == null) {
            hideProgress();
        } else {
            if (!getUserVisibleHint()) {
                LogUtils.error(LogUtils.getTag(), "Not visible to user");
                return;
            }

            // Paging restarts from zero and the end and loading flags are cleared, so loadItems
            // fetches the first page again.
            offset = 0;
            endReached = false;
            loading = false;
            adapter.clearAddons();
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
            loadItems();

            // Native ads are refreshed after the first page request has been started.
            com.dradevik.mcpeaddons.AdManager.getInstance().refreshNativeAds(context);
        }
    }

    /**
     * Reads the query from the input. Empty input goes through refresh; any other text clears the
     * list and starts paging from the first page. The keyboard is hidden in both cases, which
     * requires context to be an Activity.
     */
    public void performSearch() {
        query = searchInput.getText().toString();

        if (query.length() == 0) {
            refresh();
        } else {
            com.dradevik.mcpeaddons.AdManager.getInstance().showInterstitialForSearch(getActivity());

            AnalyticsHelper.getInstance().logSearch(query, null, null, null);
            adapter.clearAddons();
            recyclerView.getRecycledViewPool().clear();
            adapter.notifyDataSetChanged();
            // Resetting offset, endReached and loading is required. Without it, the new query
            // would continue the old query's paging.
            endReached = false;
            offset = 0;
            loading = false;
            loadItems();
        }
        AddonUtils.hideKeyboard((Activity) context);
    }

    /**
     * With no trending entries the form is always hidden. Showing it also empties the result list,
     * so the terms and the results are never shown together.
     */
    public void setTrendingVisible(boolean visible) {
        LogUtils.error(LogUtils.getTag(), "Trending VISIBLE :: " + visible);
        if (trendingForm != null) {
            if (trendingForm.getChildCount() == 0) {
                trendingForm.setVisibility(View.GONE);
            } else {
                if (visible) {
                    trendingForm.setVisibility(View.VISIBLE);

                    adapter.clearAddons();
                    recyclerView.getRecycledViewPool().clear();
                    adapter.notifyDataSetChanged();
                } else {
                    trendingForm.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Posted through the handler so that background callers can use it. If emptyView is null, it
     * is looked up again from getView.
     */
    public void setEmptyVisible(boolean visible) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (emptyView == null) {
                        emptyView = getView().findViewById(R.id.txt_empty);
                    }

                    if (visible) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
