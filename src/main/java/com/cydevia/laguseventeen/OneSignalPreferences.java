package com.cydevia.laguseventeen;
import android.support.v7.preference.PreferenceFragmentCompat;
final class OneSignalPreferences { static void bind(PreferenceFragmentCompat f) { } }
