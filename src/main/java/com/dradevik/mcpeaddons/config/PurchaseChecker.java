package com.dradevik.mcpeaddons.config;

import utils.ConfigHelper;

/**
 * The purchase state known before billing answers: the one billing last answered, stored under
 * IS_REMOVED_ADS. It reads false until a purchase has been answered.
 */
public class PurchaseChecker {

    public static boolean isPurchased() {
        return ConfigHelper.getInstance().get("IS_REMOVED_ADS", Boolean.class);
    }
}
