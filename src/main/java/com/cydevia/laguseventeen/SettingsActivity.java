package com.cydevia.laguseventeen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the app's settings (AndromoPreferencesFragment) under the theme's own action bar.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
