/*
 * Reports whether the user's stored ad-consent status is non-personalized, using the Google
 * consent SDK. The public context field must be set first; while it is null the answer is false.
 */
package utils;

import android.content.Context;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentHelper {
    private static ConsentHelper instance;

    public Context context;

    public static ConsentHelper getInstance() {
        synchronized (ConsentHelper.class) {
            if (instance == null) {
                instance = new ConsentHelper();
            }
            return instance;
        }
    }

    public boolean isNonPersonalized() {
        if (context == null) return false;
        return ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED;
    }
}
