package com.dradevik.mcpeaddons.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps an interstitial ready: an inexact repeating alarm, about once an hour, asks
 * utils.AdManager to load one. Scheduling again replaces the earlier alarm.
 */
public class AdManager {

    public static void scheduleAdAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, AdAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    /**
     * Declared in the manifest; receives the alarm and reloads the interstitial.
     */
    public static class AdAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            utils.AdManager.getInstance(context).loadInterstitialAd();
        }
    }
}
