package com.dradevik.mcpeaddons;

import utils.LogUtils;

/**
 * Marks the user message read on the server, off the main thread. The answer is only logged.
 */
class UserMessageAcknowledger extends Thread {

    final MainActivity activity;
    final String messageId;

    UserMessageAcknowledger(MainActivity activity, String messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        AddonClient.getInstance().markMessageRead(messageId, (success, cursor, data) ->
                LogUtils.log(LogUtils.getTag(), "Message read " + messageId + " : " + success + ", " + data));
    }
}
