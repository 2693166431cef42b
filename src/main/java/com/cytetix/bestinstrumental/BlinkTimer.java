/*
 * A Handler on the main looper runs a Runnable that calls the action and then posts itself again,
 * so each tick arms the next one and the action runs on the main thread.
 */
package com.cytetix.bestinstrumental;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop(). A start()
 * while running changes nothing, so the beat never doubles; stop() drops the pending tick.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Posted after the action returns, so a slow action widens the gap instead of
                // stacking up ticks.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
