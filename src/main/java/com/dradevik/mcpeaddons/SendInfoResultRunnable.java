package com.dradevik.mcpeaddons;

import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import utils.JsonConverter;

/**
 * Runs on the activity's main-thread handler. On success it toasts any server "message", copies
 * the thread's position into limit and reloads from offset 0. A failure with null data shows
 * nothing.
 */
class SendInfoResultRunnable implements Runnable {

    final SendInfoCallback callback;
    final boolean success;
    final Object data;
    SendInfoResultRunnable(SendInfoCallback callback, boolean success, Object data){

        this.callback = callback;
        this.success = success;
        this.data = data;
    }
    @Override
    public void run() {

        callback.thread.activity.hideProgress();

        if (success) {

            try {
                if (data instanceof JSONObject) {

                    Map<String,Object> map = JsonConverter.toMap((JSONObject) data);

                    if(map.containsKey("message")){

                        String text = String.valueOf(map.get("message"));
                        Toast.makeText(callback.thread.activity.context,  text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            callback.thread.activity.limit = callback.thread.position;
            callback.thread.activity.reloadReviews();
        }
        else {

            if(data != null) {
                MessageUtils.showError(callback.thread.activity.context, (JSONObject) data);
            }
        }


    }
}
