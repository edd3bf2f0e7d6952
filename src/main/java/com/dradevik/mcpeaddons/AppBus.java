/*
 * Keeps one shared Otto event bus, created on first use. postToMain passes an event to a
 * main-looper Handler, so subscribers get it on the main thread whichever thread posted it.
 */
package com.dradevik.mcpeaddons;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class AppBus extends Bus {

    private static AppBus instance;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static AppBus getInstance() {

        if (instance == null) {

            instance = new AppBus();
        }
        return instance;
    }

    public void postToMain(final Object event) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                AppBus.getInstance().post(event);
            }
        });
    }
}
