// Stand-in for the AdMob mediation adapter of Google Mobile Ads (com.google.android.gms:play-services-ads).
// There is no ad server behind it: it only names the adapter whose extras (AdRequest.Builder
// addNetworkExtrasBundle) a request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
