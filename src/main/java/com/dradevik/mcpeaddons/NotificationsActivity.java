/*
 * Shows one switch for the new add-on notification and keeps the stored preference and the
 * WorkManager schedule in step with it.
 */
package com.dradevik.mcpeaddons;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.modsforminecraft.mcpeaddons.R;
import com.notify.NotifyScheduler;

/**
 * Notification settings: turns the scheduled local notifications (NOTIFICATIONS/ENABLE_NOTIFY,
 * which MainActivity reads) on and off, scheduling or cancelling them.
 */
public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        SharedPreferences prefs = getSharedPreferences("NOTIFICATIONS", MODE_PRIVATE);
        Switch notifySwitch = findViewById(R.id.switch_notify);
        // An absent value counts as enabled.
        notifySwitch.setChecked(prefs.getBoolean("ENABLE_NOTIFY", true));
        // The listener is attached after setChecked, so restoring the stored state schedules or
        // cancels nothing; only a user toggle does.
        notifySwitch.setOnCheckedChangeListener((button, enabled) -> {
            prefs.edit().putBoolean("ENABLE_NOTIFY", enabled).apply();
            if (enabled) {
                // Scheduling replaces any pending run, so switching on again restarts the one-day
                // wait.
                NotifyScheduler.getInstance(this).schedule();
            } else {
                NotifyScheduler.getInstance(this).cancel();
            }
        });
    }
}
