// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.google.android.gms.ads;

/**
 * Banner callbacks; each does nothing unless overridden. Only onAdLoaded and onAdFailedToLoad are
 * ever called here.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
