package com.cydevia.laguseventeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * Holds the application context and resources in static fields, so code without a Context of its
 * own can reach them after onCreate.
 */
public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return appContext;
    }

    // Passing true opts out of analytics and stores that choice; false turns analytics on.
    static void setAnalyticsEnabled(final boolean analytics) {
        if (analytics) {
            AnalyticsTracker.disable();
            // Before onCreate the opt-out still applies to the tracker but is not stored, so it
            // will not persist.
            if (appContext != null) {
                final SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(appContext);
                if (share != null) {
                    final SharedPreferences.Editor editor = share.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
        } else {
            AnalyticsTracker.enable(appContext);
            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        }
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext and come before onCreate, so classes from secondary
        // dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        // Assigned before AdManager and AppStartup are set up, so getContext() is non-null for
        // them.
        appContext = getApplicationContext();

        AdManager.init(this);

        final a.a.a.a_2 appRater = a.a.a.a_2.a(this);
        appRater.c = 1;
        appRater.d = 0;
        appRater.e_3 = 7;
        appRater.b_3.g_3 = R.string.rate_popup_text;
        // Store the install date on the first launch
        if (appRater.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            final SharedPreferences.Editor installEditor = a.a.a.e.a(appRater.a_5);
            installEditor.putLong("android_rate_install_date", new Date().getTime());
            installEditor.apply();
        }
        // Count this launch
        final Context rateContext = appRater.a_5;
        final int launchTimes = a.a.a.e.c(appRater.a_5) + 1;
        final SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
        // Runs last, after the launch count has been written.
        AppStartup.init(this);
    }
}
