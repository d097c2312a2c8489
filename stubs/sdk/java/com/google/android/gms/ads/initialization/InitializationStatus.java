// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.google.android.gms.ads.initialization;

/**
 * Passed to OnInitializationCompleteListener; it carries nothing.
 */
public interface InitializationStatus {
}
