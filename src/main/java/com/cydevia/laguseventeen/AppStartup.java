package com.cydevia.laguseventeen;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;

/**
 * Start-up work that depends on the user's stored choices.
 */
final class AppStartup {

    private AppStartup() {
    }

    static void init(final Application application) {
        // Analytics is on until the user turns it off in the settings.
        final boolean enabled = PreferenceManager.getDefaultSharedPreferences(application)
                .getBoolean("enable_analytics_fa", true);
        AndromoApplication.setAnalyticsOptOut(!enabled);
    }
}
