/*
 * Sets up process-wide state when the app starts: it caches the application context and resources
 * in static fields, installs multidex in attachBaseContext (which runs before onCreate), starts
 * ads, configures the rating prompt and runs startup work. setAnalyticsOptOut reads the cached
 * context, so it depends on onCreate having run. Before that, opting out disables tracking but
 * skips saving the choice.
 */
package com.cydevia.laguseventeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate assigns it. getContext() returns null before then.
     */
    private static Context appContext;
    private static Resources resources;

    public static Context getContext() {
        return appContext;
    }

    // Passing true opts out of analytics and stores that choice; false turns analytics on.
    static void setAnalyticsOptOut(final boolean optOut) {
        if (optOut) {
            AnalyticsTracker.disable();
            if (appContext != null) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
        } else {
            AnalyticsTracker.enable(appContext);
            // Only enabling stores a FirebaseAnalytics instance on Analytics. Opting out leaves
            // any earlier instance in place.
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Must run as soon as the base context is attached, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls below so that getContext() is non-null while they run.
        resources = getResources();
        appContext = getApplicationContext();

        AdManager.init(this);

        final AppRate appRater = AppRate.with(this);
        // The prompt can appear one day after install with no minimum launch count, and a
        // postponed prompt waits seven days.
        appRater.setInstallDays(1);
        appRater.setLaunchTimes(0);
        appRater.setRemindInterval(7);
        appRater.setMessage(R.string.rate_popup_text);
        // Store the install date on the first launch, and count this launch
        appRater.monitor();
        AppStartup.init(this);
    }
}
