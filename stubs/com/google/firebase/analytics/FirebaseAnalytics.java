package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which no registry here serves. It sends nothing: it keeps the
 * events it is sent, in order, for a test or a run to read. A screen set with setCurrentScreen is
 * kept as a "screen_view" event, as Firebase logs it.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** An event as it was sent. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(final String name, final Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /** The events received, oldest first. */
    public final List<Event> events = new ArrayList<>();
    /** The last value given to setAnalyticsCollectionEnabled. */
    public boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(final String name, final Bundle eventParams) {
        events.add(new Event(name, eventParams));
    }

    public void setAnalyticsCollectionEnabled(final boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCurrentScreen(final Activity activity, final String screenName, final String screenClassOverride) {
        final Bundle screen = new Bundle();
        screen.putString("screen_name", screenName);
        screen.putString("screen_class", screenClassOverride);
        logEvent("screen_view", screen);
    }
}
