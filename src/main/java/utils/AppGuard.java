package utils;

import android.content.Context;

/**
 * Gates ad loads: they are allowed only while the app runs under its own package, as
 * AdManager.verifyPackage checks it.
 */
public class AppGuard {

    public static boolean isAllowed(Context context) {
        try {
            return AdManager.verifyPackage();
        } catch (ChecksumException e) {
            LogUtils.warn(LogUtils.getTag(), "Not allowed: " + context.getPackageName());
            return false;
        }
    }
}
