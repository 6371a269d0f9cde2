// Stand-in for the host platform: the locale of the client whose request the current thread handles.
package com.inet.http.servlet;

import com.inet.lib.util.Scope;

import java.util.Locale;

public class ClientLocale
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale set for the current thread (by the servlet dispatch or a scope), else English
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.ENGLISH;
    }

    /**
     * Host side: sets the locale of the current thread.
     * @param locale the locale, null to remove it
     */
    public static void setThreadLocale( Locale locale )
    {
        if( locale == null )
        {
            LOCALE.remove();
        }
        else
        {
            LOCALE.set( locale );
        }
    }

    /**
     * Uses the given locale for the current thread until the returned scope is closed.
     * @param locale the locale to use
     * @return the scope that restores the previous locale
     */
    public static Scope scope( Locale locale )
    {
        Locale previous = LOCALE.get();
        setThreadLocale( locale );
        return () -> setThreadLocale( previous );
    }
}
