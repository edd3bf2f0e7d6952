/*
 * Shows the outcome of a report request for ReportActivity: a failure goes to
 * MessageUtils.showError with the response cast to JSONObject, and a success shows a toast with
 * the response's "message" text, or a fixed thank-you when that field is missing, and then closes
 * the activity.
 */
package com.dradevik.mcpeaddons;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class ReportResultRunnable implements Runnable {

    final ReportActivity.ReportActivityHandler handler;
    final boolean success;
    final Object responseData;

    ReportResultRunnable(ReportActivity.ReportActivityHandler handler, boolean success, Object responseData) {
        this.handler = handler;
        this.success = success;
        this.responseData = responseData;
    }

    public void run() {
        ReportActivity reportActivity = handler.getReportActivity();
        // With AddonClient's callbacks a failure may carry null rather than an error object.
        if (!success) {
            MessageUtils.showError(reportActivity.context, (JSONObject) responseData);
        } else {
            String msg;
            try {
                // JSONObject.get throws JSONException when "message" is absent, which leads to the
                // fallback text.
                msg = String.valueOf(((JSONObject) responseData).get("message"));
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "Reported. Thank you!";
            }
            Toast.makeText(reportActivity.context, msg, Toast.LENGTH_SHORT).show();
            reportActivity.finish();
        }
    }
}
