// Stand-in for the host platform: the host's named loggers.
package com.inet.logging;

public class LogManager
{
    private static final Logger CONFIG = new Logger( "Configuration" );

    private static final Logger APPLICATION = new Logger( "Application" );

    public static Logger getConfigLogger()
    {
        return CONFIG;
    }

    public static Logger getApplicationLogger()
    {
        return APPLICATION;
    }
}
