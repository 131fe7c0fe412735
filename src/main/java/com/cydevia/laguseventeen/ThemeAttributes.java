package com.cydevia.laguseventeen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The colour the context's theme gives the attribute (a colour state list gives its default
     * colour), or 0 when the theme has none.
     */
    static int getColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The style the context's theme names in a reference attribute, or 0 when it names none.
     */
    static int resolveThemeRes(final Context context, final int attr) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the given style laid over it, as a view styled with a theme
     * overlay sees it.
     */
    static Resources.Theme getThemeFor(final Context context, final int themeRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getAccentColor(final Resources.Theme theme) {
        return getColor(theme, android.support.v7.appcompat.R.attr.colorAccent, 0);
    }

    /**
     * A colour that stands apart from the given active colour on the theme's background: the
     * theme's secondary text colour, or the given colour when the theme has none.
     */
    static int getContrastColor(final Resources.Theme theme, final int color) {
        return getColor(theme, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int fallback) {
        final TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
