// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
