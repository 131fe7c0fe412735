package com.cydevia.laguseventeen;
import android.app.Application;
final class AppStartup { static void init(Application a) { } }
