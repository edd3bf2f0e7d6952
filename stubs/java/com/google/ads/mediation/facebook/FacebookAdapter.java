// Stand-in for the Facebook mediation adapter for Google Mobile Ads (not available here): names the network
// whose extras a request carries.
package com.google.ads.mediation.facebook;

public class FacebookAdapter {
}
