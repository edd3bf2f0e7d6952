/*
 * Sends one developer reply off the main thread. run reads the review's user id and asks
 * AddonClient to post text as a reply to that user's review of activity.addonId; SendInfoCallback
 * relays the result, and position is kept for the reload.
 */
package com.dradevik.mcpeaddons;

import java.util.HashMap;
import java.util.Map;

import utils.LogUtils;

class SendInfoThread extends Thread {

    final ReviewActivity activity;
    final HashMap review;
    final String text;
    final int position;
    SendInfoThread(ReviewActivity activity, HashMap review, String text, int position){

        this.activity = activity;
        this.review = review;
        this.text = text;
        this.position = position;
    }
    @Override
    public void run() {

        LogUtils.log(LogUtils.getTag(), "Send Info : " + String.valueOf(review));
        // Without a user entry, no request is made and no callback is posted.
        if (review.containsKey("user")) {

            Map user = (Map)review.get("user");
            String userid = String.valueOf(user.get("userid"));
            AddonClient.getInstance().replyToReview(activity.addonId, userid, text, new SendInfoCallback(this));

        }
    }
}
