// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or an error when a test asked for it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    // Loads still to fail and the error code they report, shared by every AdView; only
    // failNextLoads sets them.
    private static int failingLoads = 0;
    private static int failureCode = AdRequest.ERROR_CODE_NO_FILL;
    private AdListener adListener;
    private String adUnitId;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Test hook: the next count loads, of any AdView, report AdRequest.ERROR_CODE_NO_FILL (3)
     * instead of success. 0 clears it.
     */
    public static void failNextLoads(int count) {
        failNextLoads(count, AdRequest.ERROR_CODE_NO_FILL);
    }

    /** Test hook: as failNextLoads(count), with errorCode, e.g. 2 for a network error. */
    public static void failNextLoads(int count, int errorCode) {
        failingLoads = count;
        failureCode = errorCode;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Posts the result to the main thread, where it goes to the listener set by then, so a listener
     * set right after this call still hears it. Success draws nothing: the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
        final boolean fail = failingLoads > 0;
        if (fail) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed view reports nothing.
                if (destroyed || adListener == null) {
                    return;
                }
                if (fail) {
                    adListener.onAdFailedToLoad(failureCode);
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}
