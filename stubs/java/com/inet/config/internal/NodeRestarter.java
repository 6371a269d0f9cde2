// Stand-in for the host platform: restarts the host by ending the JVM with exit code 3 (the start script restarts then).
package com.inet.config.internal;

import com.inet.logging.LogManager;

import java.util.function.IntConsumer;

public class NodeRestarter
{
    /** The exit code that asks the start script for a restart. */
    private static final int RESTART_EXIT_CODE = 3;

    private static volatile IntConsumer exit = System::exit;

    /**
     * Host side: replaces how the JVM is ended, e.g. so that a test keeps its JVM.
     * @param exit gets the exit code
     */
    public static void setExit( IntConsumer exit )
    {
        NodeRestarter.exit = exit;
    }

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
            exit.accept( RESTART_EXIT_CODE );
        }, "NodeRestarter" );
        thread.setDaemon( true );
        thread.start();
    }
}
