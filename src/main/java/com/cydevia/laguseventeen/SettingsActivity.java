package com.cydevia.laguseventeen;
import android.support.v7.app.AppCompatActivity;
public class SettingsActivity extends AppCompatActivity { }
