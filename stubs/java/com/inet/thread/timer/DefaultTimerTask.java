// Stand-in for the host platform: a task for the DefaultTimer; errors of a run are logged.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

public abstract class DefaultTimerTask extends TimerTask
{
    /**
     * The work of one run.
     */
    public abstract void runImpl();

    @Override
    public final void run()
    {
        try
        {
            runImpl();
        }
        catch( Throwable th )
        {
            LogManager.getConfigLogger().error( th );
        }
    }
}
