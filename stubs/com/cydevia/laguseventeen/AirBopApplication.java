package com.cydevia.laguseventeen;
import android.app.Application;
public class AirBopApplication extends Application { }
