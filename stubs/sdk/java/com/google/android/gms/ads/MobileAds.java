// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Reports completion on the main thread; there are no adapters to start.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    /**
     * Does nothing: every load is handled alike.
     */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    }
}
