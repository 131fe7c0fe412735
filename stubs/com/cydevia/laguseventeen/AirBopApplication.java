package com.cydevia.laguseventeen;

import android.app.Application;

/**
 * Stand-in for the push service's base Application: the push service is not rebuilt, so this is
 * a plain Application.
 */
public class AirBopApplication extends Application {
}
