package com.EltaLio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to blink the elapsed
 * time of a paused track.
 */
public class BlinkTimer {

    /**
     * The first tick comes one interval after start(), not at once.
     */
    static final long INTERVAL_MS = 500;

    /**
     * Posting through the main looper runs every tick on the main thread, whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The task may call stop() itself; the flag then keeps this tick from posting the next
            // one.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer already running keeps its rhythm. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
