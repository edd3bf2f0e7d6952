/*
 * Receives the reply-to-review result from AddonClient and reposts success and data, dropping
 * cursor, onto the activity's main-thread handler.
 */
package com.dradevik.mcpeaddons;

class SendInfoCallback implements AddonClient.ResponseCallback {
    final SendInfoThread thread;
    SendInfoCallback(SendInfoThread thread) {
        this.thread = thread;
    }

    @Override
    public void onResult(final boolean success, final String cursor,  final Object data) {

        thread.activity.handler.post(new SendInfoResultRunnable(this, success, data));
    }
}
