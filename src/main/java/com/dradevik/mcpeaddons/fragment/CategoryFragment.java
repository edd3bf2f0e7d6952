/*
 * Shows a paged, filterable list of add-ons with native ad entries mixed in, plus a horizontal
 * category bar and a sort dialog. setupViews builds both lists and starts the first reload. reload
 * resets paging and calls loadItems, which fetches one page on a background thread; the answer is
 * posted back to the main-thread handler, where insertAds appends it. Further pages are requested
 * each time the adapter reports its last item. The paging fields offset, endReached, isLoading and
 * pageParams are shared by these steps, and the request callback only changes them inside a post
 * to the main-thread handler.
 */
package com.dradevik.mcpeaddons.fragment;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.AppBus;
import com.dradevik.mcpeaddons.ActivityResultData;
import com.dradevik.mcpeaddons.AddonListParser;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentGridLayoutManager;
import com.dradevik.mcpeaddons.layoutmanager.WrapContentStaggeredGridLayoutManager;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.modsforminecraft.mcpeaddons.R;
import com.squareup.otto.Subscribe;

import app.adapter.CategoryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import utils.AdManager;
import utils.LogUtils;
import utils.JsonConverter;

public class CategoryFragment extends Fragment implements CategoryAdapter.OnItemSelectListener {
  /**
   * True while a page request is in flight; loadItems ignores further calls until the answer
   * arrives or reload clears it.
   */
  public boolean isLoading;
  /**
   * Set when a page comes back empty or the local fallback list has been shown; loadItems then
   * only updates the empty view until reload clears it.
   */
  public boolean endReached;
  /**
   * Running count of inserted ad entries, stored in each ad's IDX; reload does not reset it, so it
   * keeps counting across reloads.
   */
  private int adIndex;
  public List<String> categoryTitles;
  /**
   * Selected filter: 0 all, 1 mcworld, 2 mcpack, matching positions in categoryTitles; for any
   * other value loadItems sends no cat.
   */
  public int category;
  /**
   * 0 latest, 1 rate, 2 download; also the row index highlighted in the sort dialog.
   */
  public int sortOrder;

  /**
   * Count of list items received so far, ads not included, sent as start for the next page; at 0
   * no start is sent.
   */
  public int offset;

  /**
   * The parameters of the latest page request; the answer to any earlier one, which a reload has
   * replaced, is dropped.
   */
  private HashMap<String, Object> pageParams;

  private RecyclerView recyclerView;
  private RecyclerView categoryRecycler;

  private AddonListAdapter adapter;
  private RecyclerView.LayoutManager layoutManager;
  public Context context;
  public Handler handler;
  public SwipeRefreshLayout swipeRefresh;
  private String[] sortOptions;
  public View emptyView;
  public ProgressDialog progressDialog;
  /**
   * Registered on the app bus from onStart to onStop; it hands each posted ActivityResultData to
   * onActivityResult.
   */
  private Object busSubscriber = new Object() {
    @Subscribe
    public void onResult(ActivityResultData result) {
      onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
    }
  };
  /**
   * Static, so shared by every instance and overwritten each time setupViews runs.
   */
  private static boolean isTablet;
  private static int columnCount;
  private static int screenWidth;

  public CategoryFragment() {
    this.adIndex = 0;
  }

  private void setupViews(View v) {
    isTablet = isTabletScreen(context);
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    screenWidth = (size.x);
    recyclerView = v.findViewById(R.id.gv_list);
    v.findViewById(R.id.btn_right).setOnClickListener(view -> showSortDialog());
    // Example: a screen 1600 px wide at density 2 gives 1600 / 600 = 2 columns; non-tablets always
    // get 1 and the count is capped at 3.
    columnCount = (screenWidth / dpToPx(300));
    if (!isTablet || columnCount <= 0) {
      columnCount = (1);
    }
    if (columnCount > 3) {
      columnCount = (3);
    }
    // One column uses a grid manager; two or three use a vertical staggered grid.
    layoutManager =
        (columnCount == 1
            ? new WrapContentGridLayoutManager(context, columnCount)
            : new WrapContentStaggeredGridLayoutManager(columnCount, RecyclerView.VERTICAL));
    recyclerView.setLayoutManager(layoutManager);
    adapter =
        new AddonListAdapter(
            context,
            columnCount,
            new AddonListAdapter.OnLastItemListener() {
              @Override
              public void onLastItemReached() {
                LogUtils.log(LogUtils.getTag(), "Last Item Viewd..");
                loadItems();
                if (!endReached) {
                  if (context instanceof MainActivity) {
                    if (((MainActivity) context).getCurrentPage() == 0) {
                      LogUtils.log(LogUtils.getTag(), "Last Item Viewed.. Reload Ads category");
                      com.dradevik.mcpeaddons.AdManager.getInstance().reloadAdsIfNeeded(context);
                    }
                  }
                }
              }
            });
    adapter.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(false);
    // Titles follow the order of the category codes loadItems sends: all, mcworld, mcpack.
    categoryTitles = new ArrayList<>();
    categoryTitles.add(getString(R.string.filter_all));
    categoryTitles.add(getString(R.string.filter_mcworld));
    categoryTitles.add(getString(R.string.filter_mcpack));
    categoryRecycler = v.findViewById(R.id.recyclerCategory);
    categoryRecycler.setLayoutManager(
        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    categoryRecycler.setHasFixedSize(true);
    CategoryAdapter categoryAdapter = new CategoryAdapter(categoryTitles, this);
    categoryRecycler.setAdapter(categoryAdapter);
    // The bar highlights all and category is set to match, so the first load uses the shown
    // filter.
    categoryAdapter.setSelectedPosition(0);
    category = 0;
    emptyView = v.findViewById(R.id.txt_empty);
    emptyView.setVisibility(View.GONE);
    swipeRefresh = v.findViewById(R.id.refresh);
    swipeRefresh.setOnRefreshListener(refreshListener);
    swipeRefresh.setColorSchemeResources(R.color.dialog_sort_selected);
    progressDialog = new ProgressDialog(context, R.style.MyTheme);
    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
    progressDialog.setCancelable(false);
    // Starts the first load; this reaches showProgress, which posts to handler, so onCreateView
    // creates handler before calling setupViews.
    reload();
  }

  /**
   * Uses the system display density, e.g. 300 dp at density 2.0 is 600 px; any fraction is
   * truncated.
   */
  public static int dpToPx(int value) {
    return (int) (value * Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * Large and xlarge size classes both pass, since the masked size values are ordered and the test
   * is >= LARGE.
   */
  public static boolean isTabletScreen(Context context) {
    return (context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Pull-to-refresh shows the progress dialog at once, then after one second RefreshTask keeps the
   * spinner on and reloads from the first page.
   */
  private SwipeRefreshLayout.OnRefreshListener refreshListener =
      () -> {
        progressDialog.show();
        showProgress();
        swipeRefresh.postDelayed(new RefreshTask(this), 1000l);
      };

  /**
   * Copies each HashMap item (other types are dropped), mixes in ad entries, then appends the
   * batch and notifies only the new range. For [A,B,C,D] the odd indices 1 and 3 give insert
   * positions 1 and 3+1, so the batch becomes [A,ad,B,C,ad,D]; ad_idx shifts each position by the
   * ads already inserted.
   */
  private void insertAds(List items) {
    int ad_idx = 0;
    List<HashMap> intermediates = new ArrayList<>();
    for (Object item : items) {
      if (item instanceof HashMap) {
        // Each item is copied, so the adapter gets its own maps.
        intermediates.add(new HashMap((HashMap) item));
      }
    }

    // Insert an ad entry after every odd position of the original list
    int len = intermediates.size();
    for (int i = 0; i < len; i++) {
      if (i % 2 == 1 && i > 0) {
        HashMap ads = new HashMap();
        ads.put("ADS", true);
        ads.put("IDX", adIndex);
        // Every ad in one batch gets the same ID: the adapter's count before this batch is added,
        // plus one.
        ads.put("ID", adapter.getItemCount() + 1);
        ads.put("AD_UNIT_ID", AdFlags.nativeAdUnitId);
        intermediates.add(i + ad_idx, ads);
        ad_idx++;
        adIndex++;
      }
    }
    if (intermediates.size() > 0) {
      adapter.addAddons(intermediates);
      recyclerView.getRecycledViewPool().clear();
      // The range starts at the count after adding minus the batch size, e.g. 10 items plus 6
      // gives positions 10 to 15.
      adapter.notifyItemRangeInserted(
          adapter.getItemCount() - intermediates.size(), intermediates.size());
    }
  }

  private void setEmptyVisible(boolean visible) {
    // Posted to the main thread, so callers on any thread may use it; the view is looked up again
    // when the field is null.
    handler.post(
        () -> {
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
        });
  }

  @Override
  public void onItemSelected(int position) {
    // The tapped chip's position becomes the filter code, then paging restarts from the first
    // page.
    category = position;
    reload();
  }

  public void loadItems() {
    // A call while a request is in flight only hides the progress dialog.
    if (isLoading) {
      dismissProgress();
      return;
    }
    if (endReached) {
      // Once paging has ended, a call only stops the spinner and shows the empty view if the list
      // holds nothing.
      if (swipeRefresh.isRefreshing()) {
        swipeRefresh.setRefreshing(false);
      }
      dismissProgress();
      setEmptyVisible(adapter.getItemCount() == 0);
      return;
    }

    isLoading = true;
    // The pull-to-refresh spinner already shows loading, so the dialog is only used otherwise.
    if (!swipeRefresh.isRefreshing()) {
      showProgress();
    }
    HashMap<String, Object> params = new HashMap();
    if (sortOrder == 0) {
      params.put("sort", "latest");
    } else if (sortOrder == 1) {
      params.put("sort", "rate");
    } else if (sortOrder == 2) {
      params.put("sort", "download");
    }
    if (category == 0) {
      params.put("cat", "all");
    } else if (category == 1) {
      params.put("cat", "mcworld");
    } else if (category == 2) {
      params.put("cat", "mcpack");
    }
    if (offset > 0) {
      params.put("start", offset);
    }
    LogUtils.log(LogUtils.getTag(), "Load Item... " + params);
    // Recorded before the network check, so an earlier request's answer is dropped even when this
    // one never starts.
    pageParams = params;
    if (!AddonClient.isNetworkAvailable(context)) {
      // Offline, loading is cleared at once and a dialog offers system settings or Retry, which
      // calls loadItems again with the same state.
      dismissProgress();
      isLoading = false;
      swipeRefresh.setRefreshing(false);
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(context.getResources().getString(R.string.no_network));
      builder.setMessage(context.getResources().getString(R.string.open_network_setting));
      builder.setCancelable(false);
      builder.setPositiveButton(
          android.R.string.yes,
          (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          });
      builder.setNegativeButton("Retry", (dialog, which) -> loadItems());
      builder.create().show();
    } else {
      // The request runs on a new thread, and its callback posts to the main-looper handler, so
      // paging fields and the adapter are only touched there.
      new Thread() {
        public void run() {
          AddonClient.getInstance()
              .getAddons(
                  params,
                  (success, cursor, data) -> {
                    handler.post(
                        () -> {
                          // Identity comparison: a newer loadItems call, for example from reload,
                          // has replaced pageParams, so this answer belongs to a list that is no
                          // longer shown.
                          if (params != pageParams) {
                            return;
                          }
                          dismissProgress();
                          isLoading = false;
                          if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                          }
                          List items = null;
                          try {
                            if (!success) {
                              // When the request failed, the page is read from the local
                              // "data.json" file and data is ignored.
                              String json = AddonListParser.readFile(context, "data.json");
                              items = JsonConverter.toList(new JSONArray(json));
                              insertAds(items);
                              offset += items.size();
                              // The local list is shown once: paging stops until a reload.
                              endReached = true;
                            } else {
                              // When it succeeded but data is not a JSONArray, nothing is
                              // added and paging state is unchanged.
                              if (data instanceof JSONArray) {
                                items = JsonConverter.toList((JSONArray) data);
                                insertAds(items);
                                // Example: offset 20 plus a page of 20 items sends start 40 next
                                // time.
                                offset += items.size();
                                // An empty page ends paging until the next reload.
                                if (items.size() == 0) {
                                  endReached = true;
                                }
                              }
                            }
                          } catch (JSONException e) {
                            // A parse failure adds nothing, but isLoading was already cleared
                            // above, so a later scroll can try again.
                            e.printStackTrace();
                          }
                          // The empty view shows only when the adapter holds neither items nor
                          // ads.
                          setEmptyVisible(adapter.getItemCount() == 0);
                        });
                  });
        }
      }.start();
    }
  }

  public void showSortDialog() {
    // Title-less dialog listing the three sort options with the current one coloured; choosing one
    // sets sortOrder, reloads, and closes the dialog.
    final Dialog dialog = new Dialog(context);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_sort_option, null));
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    sortOptions =
        new String[] {
          getString(R.string.sort_option_1),
          getString(R.string.sort_option_2),
          getString(R.string.sort_option_3)
        };

    ListView lv = dialog.findViewById(R.id.list);
    final ArrayAdapter listAdapter =
        new ArrayAdapter(context, R.layout.item_more_text, sortOptions) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);
            // Rows are in sort-code order, so the row position can be compared with sortOrder
            // directly.
            if (position == sortOrder) {
              textView.setTextColor(
                  androidx.core.content.ContextCompat.getColor(context, R.color.dialog_sort_selected));
            } else {
              textView.setTextColor(
                  androidx.core.content.ContextCompat.getColor(context, R.color.dialog_sort_default));
            }
            return view;
          }
        };
    lv.setAdapter(listAdapter);
    lv.setOnItemClickListener(
        (parent, view, position, id) -> {
          String item = (String) listAdapter.getItem(position);
          // Matching by text works because the adapter holds these same three strings in the same
          // order.
          if (item.contentEquals(getString(R.string.sort_option_1))) {
            sortOrder = (0);
          } else if (item.contentEquals(getString(R.string.sort_option_2))) {
            sortOrder = (1);
          } else if (item.contentEquals(getString(R.string.sort_option_3))) {
            sortOrder = (2);
          }
          reload();
          dialog.dismiss();
        });
    Window window = dialog.getWindow();
    WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(wlp);
    dialog.show();
  }

  public void dismissProgress() {
    // Posted to the main thread; a dialog created here is not showing, so nothing is dismissed,
    // but later calls have one to use.
    handler.post(
        () -> {
          try {
            if (progressDialog == null) {
              progressDialog = new ProgressDialog(context, R.style.MyTheme);
              progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
              progressDialog.setCancelable(false);
            }
            // getActivity() is null once the fragment is detached, and then the dialog is left
            // alone.
            if (getActivity() != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtils.log(LogUtils.getTag(), "Activity Result..." + data + ", " + requestCode);
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    if ((requestCode == 500 || requestCode == 600)) {
      if (data != null && adapter != null) {
        if (data.hasExtra("UPDATE_INFO")) {
          HashMap info = (HashMap) data.getSerializableExtra("UPDATE_INFO");
          adapter.updateAddon(info);
          return;
        } else {
          String addonID = null;
          if (data.hasExtra("EXTRA_ADDON_ID")) {
            addonID = data.getStringExtra("EXTRA_ADDON_ID");
          }
          if (addonID == null || addonID.length() == 0) {
            LogUtils.log(LogUtils.getTag(), "Update falied... empty addonId " + addonID);
            return;
          }
          if (data.hasExtra("RATE")) {
            HashMap rate = (HashMap) data.getSerializableExtra("RATE");
            adapter.updateReviewStats(addonID, rate);
          }
        }
      }
    }
    AdManager.verifyPackage();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Stored here so it is set before onCreateView and setupViews use it.
    this.context = context;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_category, container, false);
    // FirebaseRemoteConfig.getInstance() is only called when Play services are available; its
    // result is not kept here.
    if (com.dradevik.mcpeaddons.AdManager.getInstance().isGooglePlayServicesAvailable(getActivity())) {
      FirebaseRemoteConfig.getInstance();
    }
    // Created before setupViews, whose reload path posts to it.
    handler = new Handler(Looper.getMainLooper());
    LogUtils.log(LogUtils.getTag(), "Created Category");
    setupViews(v);
    return v;
  }

  @Override
  public void onDestroy() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // Drops pending messages on the adapter's ad handler so none run after the fragment is
    // destroyed.
    if (adapter != null) adapter.adHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtils.log(LogUtils.getTag(), "Resume.. category");
  }

  @Override
  public void onStart() {
    super.onStart();
    // Bus delivery to busSubscriber only happens between onStart and onStop.
    AppBus.getInstance().register(busSubscriber);
  }

  @Override
  public void onStop() {
    super.onStop();
    AppBus.getInstance().unregister(busSubscriber);
  }

  /**
   * Restarts paging: resets offset, endReached and isLoading, clears the list, then loads the first
   * page.
   */
  public void reload() {
    if (adapter == null) {
      dismissProgress();
      return;
    }
    // When the user-visible hint is false the whole reload is skipped, leaving the list and paging
    // state as they were.
    if (!getUserVisibleHint()) {
      LogUtils.log(LogUtils.getTag(), "Not visible to user");
      return;
    }
    offset = 0;
    endReached = false;
    isLoading = false;
    adapter.clearAddons();
    recyclerView.getRecycledViewPool().clear();
    adapter.notifyDataSetChanged();
    loadItems();
    // Native ads are refreshed on every reload that gets past the checks above.
    com.dradevik.mcpeaddons.AdManager.getInstance().refreshNativeAds(context);
  }

  public void showProgress() {
    // Counterpart of dismissProgress: shows the dialog on the main thread unless it is already
    // showing or the fragment is detached.
    handler.post(
        () -> {
          try {
            if (progressDialog == null) {
              progressDialog = new ProgressDialog(context, R.style.MyTheme);
              progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
              progressDialog.setCancelable(false);
            }
            if (getActivity() != null && !progressDialog.isShowing()) {
              progressDialog.show();
            }
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        });
  }
}
