/*
 * Repeats a task on the main thread. start posts a Runnable that runs the task and then posts
 * itself again 500 ms later. The chain continues until stop removes the pending post.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms between start() and stop(). */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Because the next tick is posted only after the task returns, a slow task delays
            // later ticks instead of overlapping them.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start does not add a second chain. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not immediately.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
