// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). There is no analytics
// server behind it: events are neither sent nor kept.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Does nothing.
     */
    public void logEvent(String name, Bundle params) {
    }
}
