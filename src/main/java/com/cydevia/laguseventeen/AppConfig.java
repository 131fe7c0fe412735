package com.cydevia.laguseventeen;
import android.content.Context;
final class AppConfig { static int getThemeId(Context c) { return R.style.AppTheme; } static String getShareTitle(Context c, int themeId) { return c.getString(R.string.app_name); } }
