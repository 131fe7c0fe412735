package com.cydevia.laguseventeen;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Sends the app's events, only while the user lets AnalyticsTracker send them.
 */
final class Analytics {

    /**
     * Set by AndromoApplication when analytics is turned on; null until then.
     */
    static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    private static boolean isActive() {
        return firebaseAnalytics != null && AnalyticsTracker.isEnabled();
    }

    static void track(final String category, final String action, final String label) {
        if (!isActive()) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        // Event names allow letters, digits and underscores only, e.g. "audio_event".
        firebaseAnalytics.logEvent(category.toLowerCase(Locale.US) + "_event", params);
    }

    static void trackScreen(final Activity activity, final String title, final String type) {
        if (isActive()) {
            firebaseAnalytics.setCurrentScreen(activity, title, type);
        }
    }
}
