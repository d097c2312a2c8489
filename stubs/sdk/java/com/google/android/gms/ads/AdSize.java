// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /**
     * Width and height in dp; nothing is served, so the size changes nothing.
     */
    public AdSize(int width, int height) {
    }

    /**
     * The given width with a fixed 50 dp height; nothing is served, so the height is not fitted to
     * the screen.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
