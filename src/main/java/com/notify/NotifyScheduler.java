package com.notify;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the new add-ons check (NotifyWorker) as one unique one-time run under TAG, a day
 * after scheduling. Scheduling again replaces the earlier run, so the list under TAG holds the
 * latest run only.
 */
public class NotifyScheduler {

    public static final String TAG = "com.dradevik.mcpeaddons.worker";
    private static final long DELAY_HOURS = 24;

    private final WorkManager workManager;

    private NotifyScheduler(Context context) {
        workManager = WorkManager.getInstance(context.getApplicationContext());
    }

    /** A thin handle: WorkManager keeps the state, so each call may make a new one. */
    public static NotifyScheduler getInstance(Context context) {
        return new NotifyScheduler(context);
    }

    /**
     * True while a run under the tag waits or runs.
     */
    public boolean isScheduled(String tag) {
        try {
            for (WorkInfo info : workManager.getWorkInfosByTag(tag).get()) {
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void schedule() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotifyWorker.class)
                .setInitialDelay(DELAY_HOURS, TimeUnit.HOURS)
                .addTag(TAG)
                .build();
        workManager.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    public void cancel() {
        workManager.cancelUniqueWork(TAG);
    }

    public LiveData<List<WorkInfo>> getWorkInfos() {
        return workManager.getWorkInfosByTagLiveData(TAG);
    }
}
