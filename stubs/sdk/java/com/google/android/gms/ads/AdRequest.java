// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads). There is no ad server
// behind it: a banner load serves nothing and reports success, or "no fill" when a test asked for it.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Nothing is sent, so the extras are not kept.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
