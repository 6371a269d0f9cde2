// Stand-in for the host platform: the external process starter, which starts the host again when it ends for a restart.
package com.inet.process;

public class ProcessStarter
{
    /**
     * @return true if the host was started by a starter that restarts it: system property "host.processstarter", which the
     *         start script start.sh sets
     */
    public static boolean isProcessStarterRunning()
    {
        return Boolean.getBoolean( "host.processstarter" );
    }
}
