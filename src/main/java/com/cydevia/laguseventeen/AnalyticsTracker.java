package com.cydevia.laguseventeen;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds whether the user lets the app send analytics.
 */
final class AnalyticsTracker {

    private static boolean enabled;

    private AnalyticsTracker() {
    }

    static void enable(final Context context) {
        enabled = true;
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    static void disable() {
        enabled = false;
        // At start-up with analytics off no instance has been made, and none is needed.
        if (Analytics.firebaseAnalytics != null) {
            Analytics.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }
    }

    static boolean isEnabled() {
        return enabled;
    }
}
