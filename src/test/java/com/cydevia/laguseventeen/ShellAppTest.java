/*
 * Robolectric tests of the app's start-up and shell screens. setUp clears AppRate's singleton and
 * its preference file, runs the Application's onCreate again and empties the FirebaseAnalytics
 * event list, so each test starts as a fresh install with no recorded events. The tests then check
 * three things: AppRate's stored install date and launch count, the default shared preferences
 * behind the settings switches, and the recorded events. Those show what launching Audio498496,
 * the settings screen and AppStartup.init did. The @After method clears the singleton again, so
 * the next test's Application is not tied to this one.
 */
package com.cydevia.laguseventeen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellAppTest {
    /**
     * One day in milliseconds, used to date the install back far enough for the rate prompt.
     */
    private static final long DAY = 86400000L;
    private Application app;
    /**
     * getInstance keeps one FirebaseAnalytics object, so events logged by app code during a test
     * are found in this object's events list.
     */
    private FirebaseAnalytics fa;

    /**
     * AppRate keeps the first Application it sees in a static; a process has one, but Robolectric
     * makes one per test. Dropping it lets the next application start as a process would.
     */
    @After
    public void forgetAppRate() throws Exception {
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so the target argument is ignored and null can be passed for it.
        singleton.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Start this test's application again as a fresh install.
        forgetAppRate();
        // Clearing before onCreate makes it record a new install date and a launch count of 1, as
        // the first test checks.
        rate().edit().clear().commit();
        app.onCreate();
        new Host();
        fa = FirebaseAnalytics.getInstance(app);
        // Start-up has already logged to the shared instance; clearing here lets each test assert
        // from index 0.
        fa.events.clear();
    }

    private SharedPreferences rate() {
        // Mode 0 is MODE_PRIVATE; this is the file where the tests read AppRate's install date and
        // launch count keys.
        return app.getSharedPreferences("android_rate_pref_file", 0);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Audio498496 launch() {
        // setup() drives the activity through create, start, resume and visible, so its menu and
        // dialogs are ready to use.
        return Robolectric.buildActivity(Audio498496.class).setup().get();
    }

    @Test
    public void startStoresInstallDateCountsLaunchesAndOpensTheScreen() {
        long installed = rate().getLong("android_rate_install_date", 0);
        // setUp's onCreate wrote the install date moments ago, so it must be within a minute of
        // now.
        assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
        assertEquals(1, rate().getInt("android_rate_launch_times", 0));
        // Analytics is turned off first, so the check after the second onCreate shows that
        // start-up turns it back on.
        AnalyticsTracker.disable();
        app.onCreate();
        // A second start keeps the first install date and only raises the launch count from 1 to
        // 2.
        assertEquals(installed, rate().getLong("android_rate_install_date", 0));
        assertEquals(2, rate().getInt("android_rate_launch_times", 0));
        assertTrue(AnalyticsTracker.isEnabled());

        Audio498496 a = launch();
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        assertEquals(a.getString(R.string.Audio498496_activity_title), String.valueOf(toolbar.getTitle()));
        // The controls take the toolbar theme's accent (the app's accent).
        int accent = app.getResources().getColor(R.color.accent);
        assertEquals(accent, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
        // The install is minutes old, so this launch shows no rate dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Opening the screen logs a screen view, which is the first event because setUp cleared
        // the earlier ones.
        assertEquals("screen_view", fa.events.get(0).name);
    }

    @Test
    public void ratePromptShowsOnceInstallIsADayOld() {
        // One day plus one minute back puts the install just past a day old.
        rate().edit().putLong("android_rate_install_date", System.currentTimeMillis() - DAY - 60000).commit();
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void settingsSwitchesAnalyticsAndSubscription() {
        Audio498496 a = launch();
        // The menu click only records an intent; the settings screen is built from that intent,
        // and its preference fragment sits in android.R.id.content.
        shadowOf(a).clickMenuItem(R.id.settings);
        Intent started = shadowOf(a).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) f.findPreference("enable_analytics_fa");
        // Drops the events of both launches, so the checks below see only what follows the switch
        // clicks.
        fa.events.clear();

        // The first click turns the switch from its default of on to off, stored under
        // enable_analytics_fa.
        analytics.performClick();
        assertFalse(prefs().getBoolean("enable_analytics_fa", true));
        Analytics.track("Audio", "Play", "Audio498496");
        // A new launch would log a screen view; the empty list shows that it and the explicit
        // track call were both dropped.
        Robolectric.buildActivity(Audio498496.class).setup();
        assertTrue(fa.events.isEmpty());

        analytics.performClick();
        assertTrue(prefs().getBoolean("enable_analytics_fa", false));
        Analytics.track("Audio", "Play", "Audio498496");
        assertEquals("audio_event", fa.events.get(0).name);
        assertEquals("Play", fa.events.get(0).params.getString("action"));

        // Subscription reads as true until the notifications switch is clicked.
        assertTrue(PushSubscription.isSubscribed(app));
        f.findPreference("enable_notifications").performClick();
        assertFalse(PushSubscription.isSubscribed(app));
    }

    @Test
    public void storedAnalyticsChoiceIsAppliedAtStart() {
        prefs().edit().putBoolean("enable_analytics_fa", false).commit();
        // init reads the stored choice, so with false stored, analytics stays off and track logs
        // nothing.
        AppStartup.init(app);
        assertFalse(AnalyticsTracker.isEnabled());
        Analytics.track("Audio", "Play", "x");
        assertTrue(fa.events.isEmpty());

        prefs().edit().putBoolean("enable_analytics_fa", true).commit();
        AppStartup.init(app);
        assertTrue(AnalyticsTracker.isEnabled());
        Analytics.track("Audio", "Play", "x");
        // Only the one track call is recorded, so init itself logged no event here.
        assertEquals(1, fa.events.size());
    }

    @Test
    public void noUpWithoutAReachableParent() {
        Audio498496 a = launch();
        ActionBar bar = a.getSupportActionBar();
        // Masking with DISPLAY_HOME_AS_UP gives 0, so no Up arrow is shown; clicking home then
        // leaves the screen open.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertFalse(a.isFinishing());

        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // A missing class and a class that is not a screen give false; listing SettingsActivity's
        // class name gives true.
        assertFalse(checker.isReachable(withParents("no.such.Screen", "java.lang.String"), "material"));
        assertTrue(checker.isReachable(withParents("no.such.Screen", SettingsActivity.class.getName()), "material"));
    }

    private static AndromoActivity withParents(final String... names) {
        // An anonymous Audio498496 that is never launched, built only so ParentChecker reads the
        // given parent class names.
        return new Audio498496() {
            @Override
            public String[] getParentClassNamesArray() {
                return names;
            }
        };
    }
}
