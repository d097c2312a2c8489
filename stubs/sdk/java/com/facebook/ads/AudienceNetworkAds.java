// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /**
     * Always false: no separate ad process is ever started.
     */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    /**
     * Does nothing; loads need no set-up here.
     */
    public static void initialize(Context context) {
    }
}
