/*
 * Checks the add-on count once per run of the work and posts a notification when it rose. doWork
 * asks AddonClient for the stats, compares the answer with the count kept in the PREF_MCPE_ADDONS
 * preferences under PREF_ADDON_COUNT, and calls showNotification only for a positive difference.
 * The worker reads that stored count but never writes it, so the same gap is reported again on
 * each run until something else updates it.
 */
package com.notify;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.SplashActivity;
import com.modsforminecraft.mcpeaddons.R;

import org.json.JSONObject;

import utils.LogUtils;

/**
 * Asks the API for the add-on count and, when it grew since the count MainActivity stored,
 * posts a notification that opens the app.
 */
public class NotifyWorker extends Worker {

    public NotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // A one-element array lets the lambda write the result, since a lambda can only capture
        // effectively final locals; -1 marks "no answer".
        final int[] count = {-1};
        // getAddonStats answers on this thread before it returns.
        AddonClient.getInstance().getAddonStats((success, cursor, data) -> {
            if (success && data instanceof JSONObject) {
                count[0] = ((JSONObject) data).optInt("count", -1);
            }
        });
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
        // Example: an answer of 130 against a stored 120 gives 10 new add-ons. A failed call
        // leaves -1, so against a stored 0 the difference is -1.
        int added = count[0] - prefs.getInt("PREF_ADDON_COUNT", 0);
        LogUtils.log(LogUtils.getTag(), "Addon count " + count[0] + " :: new " + added);
        // A failed request (count -1) with a stored count of 0 or more gives a negative
        // difference, so it never posts.
        if (added > 0) {
            showNotification(context, context.getString(R.string.notify_new_addons, added));
        }
        // Success is returned even when the request failed, so WorkManager does not retry the run.
        return Result.success();
    }

    private void showNotification(Context context, String message) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(0, builder.build());
    }
}
