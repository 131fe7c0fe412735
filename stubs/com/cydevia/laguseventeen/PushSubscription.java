package com.cydevia.laguseventeen;

import android.content.Context;

/**
 * Stand-in for the push service's subscription: the push service is not rebuilt, so the choice is
 * only stored in shared preferences.
 */
public final class PushSubscription {

    private static final String PREFS = "push_subscription";
    private static final String KEY = "subscribed";

    private PushSubscription() {
    }

    public static void setSubscription(final Context context, final boolean subscribed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, subscribed).apply();
    }

    /** Subscribed until the user turns notifications off, like the switch's default. */
    public static boolean isSubscribed(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
    }
}
