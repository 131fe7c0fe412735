package com.cydevia.laguseventeen;
import android.app.IntentService; import android.content.Intent;
public class AudioCacheLoader extends IntentService { public AudioCacheLoader() { super("AudioCacheLoader"); } @Override protected void onHandleIntent(Intent i) { } }
