// Stand-in for the Google consent SDK (not available here): the ad consent a user gave.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED
}
