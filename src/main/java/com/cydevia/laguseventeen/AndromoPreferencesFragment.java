/*
 * Builds the settings screen from its preference XML, then passes the fragment to
 * OneSignalPreferences; the preferences must exist before binding.
 */
package com.cydevia.laguseventeen;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
        OneSignalPreferences.bind(this);
    }

}
