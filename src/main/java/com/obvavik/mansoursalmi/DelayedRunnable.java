/*
 * A Handler callback that reposts itself behind a flag, giving a repeating timer on the main
 * looper.
 */
package com.obvavik.mansoursalmi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start() until stop(). The first run
 * comes half a second after start().
 */
public class DelayedRunnable {

    private static final long DELAY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running = false;

    private final Runnable repeater = new Runnable() {
        @Override
        public final void run() {
            // The flag check stops a stopped timer from reposting. Each delay counts from the end
            // of a run, so runs drift by their own length, and a run that throws ends the repeats.
            if (running) {
                runnable.run();
                handler.postDelayed(this, DELAY_MILLIS);
            }
        }
    };

    public DelayedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, DELAY_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post lets a later start() begin a fresh half-second wait.
        handler.removeCallbacks(repeater);
    }
}
