// Stand-in for the host platform: the external process starter; this host is started without one.
package com.inet.process;

public class ProcessStarter
{
    /**
     * @return false: this host is never started by a process starter, so core jars cannot be replaced
     */
    public static boolean isProcessStarterRunning()
    {
        return false;
    }
}
