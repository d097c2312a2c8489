// Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk). There is no ad
// server behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    // Loads still to fail, shared by every AdView; only failNextLoads sets it.
    private static int failingLoads = 0;
    private final String placementId;
    private boolean destroyed = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    /**
     * Test hook: the next count loads, of any AdView, report AdError.NO_FILL (code 1001) instead
     * of success. 0 clears it.
     */
    public static void failNextLoads(int count) {
        failingLoads = count;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Posts the result to the main thread, to the config's listener (none: nothing is reported).
     * Success draws nothing: the view stays empty.
     */
    public void loadAd(final AdViewLoadConfig loadAdConfig) {
        final boolean fail = failingLoads > 0;
        if (fail) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A destroyed view reports nothing.
                if (destroyed || loadAdConfig.adListener == null) {
                    return;
                }
                if (fail) {
                    loadAdConfig.adListener.onError(AdView.this, AdError.NO_FILL);
                } else {
                    loadAdConfig.adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public static final class AdViewLoadConfigBuilder {
        private AdListener adListener;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(adListener);
        }
    }

    public static final class AdViewLoadConfig {
        private final AdListener adListener;

        private AdViewLoadConfig(AdListener adListener) {
            this.adListener = adListener;
        }
    }
}
