/*
 * The add-on requests as a list dialog, opened from the More tab's request row. It loads the
 * first page of GET /addon/requests (newest first) on a worker thread, then lists their titles:
 * a title opens RequestAddonsDetailActivity with that request under ITEM, and the write button
 * opens RequestAddonsFormActivity for a new request. Each opening loads the list again, so a
 * request changed or removed meanwhile shows as it is now.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.MessageUtils;
import com.modsforminecraft.mcpeaddons.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonConverter;

public class RequestAddonsDialog {

    public static void show(final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                AddonClient.getInstance().getAddonRequests(null, new AddonClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, String cursor, final Object data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) {
                                    MessageUtils.showError(activity, (JSONObject) data);
                                    return;
                                }
                                try {
                                    showList(activity, JsonConverter.toList((JSONArray) data));
                                } catch (JSONException | MaterialDialog.DialogException e) {
                                    // the activity may be gone by the time the list arrives
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private static void showList(final Activity activity, final List requests) {
        String[] titles = new String[requests.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(((Map) requests.get(i)).get("title"));
        }
        new MaterialDialog.Builder(activity).title(R.string.request_addons).items(titles)
                .itemsCallback((dialog, itemView, which, text) -> {
                    Intent intent = new Intent(activity, RequestAddonsDetailActivity.class);
                    intent.putExtra("ITEM", (HashMap) requests.get(which));
                    activity.startActivity(intent);
                })
                .positiveText(R.string.request_write_form_title)
                .onPositive((dialog, which) -> activity.startActivity(new Intent(activity, RequestAddonsFormActivity.class)))
                .show();
    }
}
