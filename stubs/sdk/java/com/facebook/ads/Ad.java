// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

/**
 * What AdListener callbacks receive; here always an AdView.
 */
public interface Ad {
    String getPlacementId();
}
