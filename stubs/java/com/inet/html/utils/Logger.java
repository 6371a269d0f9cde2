// Stand-in for the host platform: the logger of the HTML engine, written to the JDK's System.Logger "html".
package com.inet.html.utils;

public final class Logger
{
    private static final System.Logger LOGGER = System.getLogger( "html" );

    private Logger()
    {
    }

    public static void error( Throwable th )
    {
        LOGGER.log( System.Logger.Level.ERROR, String.valueOf( th.getMessage() ), th );
    }
}
