// Stand-in for the Amazon Mobile Ads SDK (not available here): an interstitial that is never ready, so
// showAd() shows nothing.
package com.amazon.device.ads;

public class InterstitialAd {

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
