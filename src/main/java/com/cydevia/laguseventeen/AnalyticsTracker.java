package com.cydevia.laguseventeen;
import android.content.Context;
final class AnalyticsTracker { static void enable(Context c) { } static void disable() { } }
