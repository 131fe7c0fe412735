package com.cydevia.laguseventeen;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating tick on the main thread. The owner starts it by posting runnable on handler and
 * setting running; stop() ends it.
 */
class BlinkTimer {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500L;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // A tick already queued when stop() ran must not post the next one.
                if (! running) return;
                tick.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
