package com.dradevik.mcpeaddons;

import android.content.Intent;

/**
 * An activity result as MainActivity received it, posted on AppBus for the fragments.
 */
public class ActivityResultData {

    private int requestCode;
    private int resultCode;
    private Intent intent;

    public ActivityResultData(int requestCode, int resultCode, Intent intent) {

        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getIntent() {
        return intent;
    }
}
