/*
 * Hooks change listeners onto two switches of the given preference fragment: one sets the
 * analytics opt-out flag and the other the push subscription.
 */
package com.cydevia.laguseventeen;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Connects the switches of one_signal_preferences to analytics and the push subscription.
 */
final class OneSignalPreferences {

    private OneSignalPreferences() {
    }

    /**
     * This has to run after the fragment has loaded its preferences, or both lookups find nothing.
     */
    static void bind(final PreferenceFragmentCompat fragment) {
        final Preference analytics = fragment.findPreference("enable_analytics_fa");
        // A switch missing from the fragment's screen is skipped without error.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // Returning true lets the switch store the new value, which also stores
                    // turning analytics on again.
                    AndromoApplication.setAnalyticsOptOut(!((Boolean) newValue));
                    return true;
                }
            });
        }
        final Preference notifications = fragment.findPreference("enable_notifications");
        if (notifications != null) {
            notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    // The switch's new checked state is passed straight through as the
                    // subscription wish, and returning true lets the switch save it.
                    PushSubscription.setSubscription(preference.getContext(), (Boolean) newValue);
                    return true;
                }
            });
        }
    }
}
