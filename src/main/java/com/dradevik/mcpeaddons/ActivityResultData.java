package com.dradevik.mcpeaddons;

import android.content.Intent;

/**
 * Only the intent is kept; the request and result codes are dropped.
 */
public class ActivityResultData {

    private Intent intent;

    public ActivityResultData(int requestCode, int resultCode, Intent intent) {

        this.intent = intent;
    }
}
