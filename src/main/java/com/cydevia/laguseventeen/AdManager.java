package com.cydevia.laguseventeen;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue: ads are not rebuilt, so no ad is ever shown and the ad layout
 * stays empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void init(final Application application) {
        // No ad network to set up.
    }

    static void attachTo(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
        // No ad to reload.
    }
}
