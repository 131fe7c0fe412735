package com.cydevia.laguseventeen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-wide settings read from the manifest and resources.
 */
final class AppConfig {

    private AppConfig() {
    }

    /**
     * The theme of the given activity as the manifest declares it (its own or the application's),
     * or the application's theme for any other context.
     */
    static int getThemeId(final Context context) {
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            try {
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (final PackageManager.NameNotFoundException e) {
                // Not in the manifest: fall back to the application's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The name shared when no track is playing. Every theme shares the app's name.
     */
    static String getShareTitle(final Context context, final int themeId) {
        return context.getString(R.string.app_name);
    }
}
