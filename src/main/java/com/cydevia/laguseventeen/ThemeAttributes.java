package com.cydevia.laguseventeen;
import android.content.Context; import android.content.res.Resources;
final class ThemeAttributes { static int getColor(Context c, int attr) { return 0; } static int resolveThemeRes(Context c, int attr) { return 0; } static Resources.Theme getThemeFor(Context c, int res) { return c.getTheme(); } static int getAccentColor(Resources.Theme t) { return 0; } static int getContrastColor(Resources.Theme t, int color) { return color; } }
