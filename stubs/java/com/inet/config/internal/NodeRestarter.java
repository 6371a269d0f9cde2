// Stand-in for the host platform: restarts the host by ending the JVM with exit code 3 (the start script restarts then).
package com.inet.config.internal;

import com.inet.logging.LogManager;

public class NodeRestarter
{
    /** The exit code that asks the start script for a restart. */
    private static final int RESTART_EXIT_CODE = 3;

    /**
     * Ends the JVM shortly after, so the current request can still be answered.
     */
    public static void restartAllServerNodes()
    {
        LogManager.getConfigLogger().info( "Restart of the server requested" );
        Thread thread = new Thread( () -> {
            try
            {
                Thread.sleep( 1000 );
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
            System.exit( RESTART_EXIT_CODE );
        }, "NodeRestarter" );
        thread.setDaemon( true );
        thread.start();
    }
}
