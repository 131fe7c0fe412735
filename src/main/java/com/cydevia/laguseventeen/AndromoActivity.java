package com.cydevia.laguseventeen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: sets up the subclass's layout, its toolbar and title, the shared
 * Settings menu item, Up navigation to a reachable parent, screen tracking and the rating prompt.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * The subclass calls setContentView(int) with its layout here.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is offered only when it leads somewhere.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Only on a fresh start, so a rotation does not bring the prompt back.
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackScreen(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(final int resId) {
        // The support action bar (the toolbar when enabled) follows the activity title.
        setTitle(resId);
    }

    /**
     * Called by subclasses from onCreateOptionsMenu(Menu) after inflating their own items.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addSettings) {
        if (addSettings) {
            menu.add(Menu.NONE, R.id.settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for a colour taken from a header image; no colour is given as -1.
     */
    protected void onToolbarSwatchReady(final int color, final int contentColor) {
    }

    /**
     * Hook for screens that attach their ads after the content is shown.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Class names of the screens Up may return to; none by default.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tells whether an AndromoActivity has a parent screen that can be opened.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names is a loadable Activity class. The
         * flavour names the screen style and does not change the answer.
         */
        public boolean isReachable(final Activity activity, final String flavour) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (final String name : names) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (final ClassNotFoundException e) {
                    // Not part of this build: try the next name.
                }
            }
            return false;
        }
    }
}
