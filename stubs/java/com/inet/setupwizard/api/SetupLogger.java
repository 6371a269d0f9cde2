// Stand-in for the host platform: the logger of the setup wizard, written to the JDK's System.Logger "setup".
package com.inet.setupwizard.api;

import java.lang.System.Logger.Level;

public final class SetupLogger
{
    /** The logger for the setup steps. */
    public static final SetupLogger LOGGER = new SetupLogger();

    private final System.Logger logger = System.getLogger( "setup" );

    private SetupLogger()
    {
    }

    public void debug( Object msg )
    {
        log( Level.DEBUG, msg );
    }

    public void info( Object msg )
    {
        log( Level.INFO, msg );
    }

    public void warn( Object msg )
    {
        log( Level.WARNING, msg );
    }

    public void error( Object msg )
    {
        log( Level.ERROR, msg );
    }

    private void log( Level level, Object msg )
    {
        if( msg instanceof Throwable )
        {
            logger.log( level, String.valueOf( ((Throwable)msg).getMessage() ), (Throwable)msg );
        }
        else
        {
            logger.log( level, String.valueOf( msg ) );
        }
    }
}
