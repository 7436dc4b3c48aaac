package com.mivorio.dev651113.app788390;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the main thread every PERIOD_MILLIS while started. start() on a running timer and
 * stop() on a stopped one change nothing.
 */
public class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable()
    {
        public final void run()
        {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(repeater, PERIOD_MILLIS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
