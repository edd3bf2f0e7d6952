/*
 * Displays a version history list passed in through the "EXTRA_HISTORY" Intent extra. onCreate
 * reads the serialized list, and setupViews builds the title bar, the list and its adapter,
 * widening the container on tablets. showHistory then copies the map entries into the adapter, so
 * setupViews must run first because showHistory needs the adapter it creates. Each row shows a
 * version string, a date built from a timestamp and a description that is clipped to three lines
 * with a "more" control until the user expands that version. The expanded state lives only in the
 * adapter's expandedVersions list.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import utils.ObjectConverter;
import utils.LogUtils;

public class HistoryActivity extends Activity {

    /**
     * Dismissed in onDestroy when it is set and showing, so a dialog does not outlive the Activity
     * window.
     */
    public ProgressDialog progressDialog;
    public Context context;

    private ListView historyListView;
    private HistoryAdapter adapter;
    public View emptyView;
    private RelativeLayout historyLayout;
    /**
     * Holds the raw list read from the Intent; the adapter holds its own copies of the rows.
     */
    private ArrayList historyList;

    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.version_history));

        historyLayout = findViewById(R.id.history_layout);

        historyListView = findViewById(R.id.list_review);

        // context is this Activity, assigned in onCreate before setupViews is called.
        adapter = new HistoryAdapter(context);
        historyListView.setAdapter(adapter);

        // Scale the layout width on tablets
        if (MyApplication.isTablet(context)) {
            Activity act = (Activity) context;
            Display display = act.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;

            try {
                float ratio = 0.9F;
                // The container width becomes a fraction of the screen width. Landscape tablets at
                // least 1024 pixels wide get 70 percent, so 1280 gives 896, and other tablets get
                // 90 percent, so 800 gives 720. Math.round rounds the result to the nearest pixel.
                if (MyApplication.isLandscape(context) && screenWidth >= 1024) {
                    ratio = 0.7F;
                } else {
                    ratio = 0.9F;
                }
                // The width is written into the existing LayoutParams during onCreate, so the
                // first layout pass uses it. Any exception here, such as missing params, is caught
                // and only printed.
                historyLayout.getLayoutParams().width = Math.round(screenWidth * ratio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        emptyView = findViewById(R.id.txt_empty);
        // Hidden unconditionally, so an empty history shows a blank list instead of this view.
        emptyView.setVisibility(View.GONE);
    }


    /**
     * result must not be null, because the loop iterates it directly. Elements that are not
     * HashMap are skipped, and each kept map is shallow-copied, so later changes to the caller's
     * maps do not reach the rows.
     */
    private void showHistory(List result) {

        ArrayList<HashMap> historyList = new ArrayList<>();

        for (Object item : result) {
            if (item instanceof HashMap) {
                historyList.add(new HashMap((HashMap) item));
            }
        }

        LogUtils.log(LogUtils.getTag(),"Parsing... :: "+historyList);

        adapter.addItems(historyList);
        // addItems appends rather than replaces, so a second call would add the rows again. The
        // notify call makes the ListView redraw with the new count.
        adapter.notifyDataSetChanged();


    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_history);

        context = this;
        final Handler mainThreadHandler = new Handler(context.getMainLooper());

        if (!MyApplication.isTablet(context)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The extra must be present, because showHistory iterates this list without a null check.
        historyList = (ArrayList<HashMap>) getIntent().getSerializableExtra("EXTRA_HISTORY");

        setupViews();

        showHistory(historyList);


    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a showing dialog from leaking its window when the Activity is
        // destroyed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private static class HistoryAdapter extends BaseAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<HashMap> items;
        /**
         * Versions whose "more" control was tapped; rows whose version is in this list show the
         * full description.
         */
        public final ArrayList<String> expandedVersions;


        public HistoryAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            this.expandedVersions = new ArrayList<>();
        }

        /**
         * Appends to the current rows; the caller must call notifyDataSetChanged afterwards.
         */
        public void addItems(List<HashMap> items) {
            this.items.addAll(items);
        }


        @Override
        public HashMap getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids do not stay stable when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // New rows get a ViewHolder that caches their four child views by key, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                row = inflater.inflate(R.layout.item_history_detail, parent, false);
                holder.putView("tv_version_string", row.findViewById(R.id.tv_version_string));
                holder.putView("tv_version_date", row.findViewById(R.id.tv_version_date));
                holder.putView("tv_version_desc", row.findViewById(R.id.tv_version_desc));
                holder.putView("tv_more", row.findViewById(R.id.tv_more));
                row.setTag(holder);
            } else {
                row = convertView;
            }

            HashMap entry = getItem(position);

            ViewHolder holder = (ViewHolder) row.getTag();

            String version = null;
            if (entry.containsKey("version")) {
                // Runs only when the key exists; the value is passed to castOrDefault with
                // "Unknown" as the default.
                version = ObjectConverter.castOrDefault(entry.get("version"), String.class, "Unknown");
            }
            // The text is reset first because recycled rows still carry the previous item's
            // values. Without a version, the row keeps "Loading".
            holder.getAs("tv_version_string", TextView.class).setText("Loading");
            if (version != null)
                holder.getAs("tv_version_string", TextView.class).setText(version);

            if (entry.containsKey("updated")) {
                long datetime = 0;

                // The timestamp may arrive as any of four boxed number types. For example, a
                // Double of 1600000000.0 becomes 1600000000 seconds and then 1600000000000
                // milliseconds below. Any other type leaves the value at 0.
                if (entry.get("updated") instanceof Double) {
                    datetime = (long) ((Double) entry.get("updated")).doubleValue();

                } else if (entry.get("updated") instanceof Float) {
                    datetime = (long) (((Float) entry.get("updated")).floatValue());

                } else if (entry.get("updated") instanceof Long) {
                    datetime = ((Long) entry.get("updated")).longValue();

                } else if (entry.get("updated") instanceof Integer) {
                    datetime = ((Integer) entry.get("updated")).intValue();

                }

                // Timestamps are in seconds; fall back to now when missing
                if (datetime == 0) {
                    datetime = System.currentTimeMillis();
                } else {
                    datetime = 1000 * datetime;
                }

                String date = AddonUtils.formatDate(context, datetime, 7L);

                holder.getAs("tv_version_date", TextView.class).setText(date);
                final String versionTag = version;
                // The listener is rebound on every bind, so a recycled row expands the version of
                // its current item rather than the one it showed before.
                holder.getAs("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandedVersions.add(versionTag);
                        notifyDataSetChanged();
                    }
                });

                String comment = null;
                if (entry.containsKey("text")) {
                    comment = entry.get("text").toString();
                }

                holder.getAs("tv_version_desc", TextView.class).setText("Loading");
                holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                if (comment != null) {
                    // A row with no version cannot be tracked in expandedVersions, so its
                    // description is always shown in full.
                    if (version == null || expandedVersions.contains(version)) {
                        holder.getAs("tv_version_desc", TextView.class).setMaxLines(Integer.MAX_VALUE);
                        holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                    } else {
                        String lines[] = comment.split(System.getProperty("line.separator"));

                        // The text is clipped when it has more than three lines or more than 100
                        // characters. Four short lines, or a single 120-character line, both get
                        // three lines plus the "more" control; two lines of 40 characters each do
                        // not.
                        if (lines.length > 3 || comment.length()>100 ) {
                            holder.getAs("tv_version_desc", TextView.class).setMaxLines(3); // only display limit 3 lines
                            holder.getAs("tv_more", TextView.class).setVisibility(View.VISIBLE);
                        } else {
                            holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
                        }
                    }
                    holder.getAs("tv_version_desc", TextView.class).setText(comment);
                }
            } else {
                // Without an "updated" key the date is formatted from 0, the description stays
                // "Loading" and tv_more is hidden.
                holder.getAs("tv_version_date", TextView.class).setText(AddonUtils.formatDate(context, 0, 7L));
                final String versionTag = version;
                holder.getAs("tv_more", TextView.class).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expandedVersions.add(versionTag);
                        notifyDataSetChanged();
                    }
                });
                holder.getAs("tv_version_desc", TextView.class).setText("Loading");
                holder.getAs("tv_more", TextView.class).setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Maps string keys to a row's child views. getAs casts the stored view and returns null
         * for a key that was never put.
         */
        private static class ViewHolder {
            private Hashtable<String, View> views = new Hashtable<String, View>();

            public View findView(String key) {
                return views.get(key);
            }

            public <T> T getAs(String key, Class<T> t) {
                return t.cast(findView(key));
            }

            public void putView(String key, View value) {
                views.put(key, value);
            }
        }
    }
}
