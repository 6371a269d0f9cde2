// Stand-in for the host platform: system events; each is recorded as a log line.
package com.inet.logging;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum SystemEventLog
{
    PluginInstalled, PluginUninstalled, PluginUploaded, PluginActivated, PluginDeactivated;

    private static final Logger LOG = new Logger( "SystemEvent" );

    /**
     * Records that the event happened.
     * @param params the details, e.g. plugin id and version
     */
    public void log( Object... params )
    {
        LOG.info( name() + ": " + Arrays.stream( params ).map( String::valueOf ).collect( Collectors.joining( ", " ) ) );
    }
}
