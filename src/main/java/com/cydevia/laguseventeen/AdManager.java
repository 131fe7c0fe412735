package com.cydevia.laguseventeen;
import android.app.Activity; import android.app.Application; import android.widget.LinearLayout;
final class AdManager { static void init(Application a) { } static void attachTo(Activity a, LinearLayout l) { } static void refresh() { } }
