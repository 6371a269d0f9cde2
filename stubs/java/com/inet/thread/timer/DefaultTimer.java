// Stand-in for the host platform: the shared timer of the host, on a daemon thread.
package com.inet.thread.timer;

import java.util.Timer;

public class DefaultTimer
{
    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer timer = new Timer( "DefaultTimer", true );

    public static DefaultTimer getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs the task after the delay and then again each period.
     * @param task the task
     * @param delay milliseconds to the first run
     * @param period milliseconds between the runs
     */
    public void schedule( DefaultTimerTask task, long delay, long period )
    {
        timer.schedule( task, Math.max( 0, delay ), period );
    }
}
