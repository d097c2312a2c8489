// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

/**
 * Banner callbacks. Only onAdLoaded and onError are ever called here.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
