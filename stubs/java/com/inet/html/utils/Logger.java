// Stand-in for the host platform: the logger of the HTML engine, the host's logger named "html".
package com.inet.html.utils;

public final class Logger
{
    private static final com.inet.logging.Logger LOGGER = new com.inet.logging.Logger( "html" );

    private Logger()
    {
    }

    public static void error( Throwable th )
    {
        LOGGER.error( th );
    }
}
