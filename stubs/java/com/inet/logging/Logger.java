// Stand-in for the host platform: a logger that writes through java.util.logging (stderr by default).
package com.inet.logging;

import java.util.logging.Level;

public class Logger
{
    private final java.util.logging.Logger log;

    public Logger( String name )
    {
        log = java.util.logging.Logger.getLogger( name );
    }

    public void debug( Object msg )
    {
        log( Level.FINE, msg );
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
        log( Level.SEVERE, msg );
    }

    public void error( String msg, Throwable th )
    {
        log.log( Level.SEVERE, msg, th );
    }

    private void log( Level level, Object msg )
    {
        if( msg instanceof Throwable )
        {
            Throwable th = (Throwable)msg;
            log.log( level, th.toString(), th );
        }
        else
        {
            log.log( level, String.valueOf( msg ) );
        }
    }
}
