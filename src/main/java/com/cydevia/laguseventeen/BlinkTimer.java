package com.cydevia.laguseventeen;
import android.os.Handler; import android.os.Looper;
final class BlinkTimer { boolean running; final Handler handler = new Handler(Looper.getMainLooper()); final Runnable runnable; long interval = 500; BlinkTimer(Runnable r) { runnable = r; } void stop() { handler.removeCallbacks(runnable); running = false; } }
