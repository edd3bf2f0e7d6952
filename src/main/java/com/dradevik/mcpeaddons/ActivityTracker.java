/*
 * Traces activity lifecycles for debugging. Once registered with the application, the platform
 * calls these callbacks for every activity, and each one writes a log line through LogUtils naming
 * the activity's class.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import utils.LogUtils;

/**
 * Registered by MyApplication: logs each lifecycle step of every activity of the app.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Every callback logs the same text, the simple class name, and nothing in the message names
     * the lifecycle step.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getSimpleName drops the package, so activities with the same class name in different
        // packages log alike.
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogUtils.log(LogUtils.getTag(), activity.getClass().getSimpleName());
    }
}
