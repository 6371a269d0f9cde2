// Stand-in for the host platform: the User-Agent header the server sends on its own HTTP requests.
package com.inet.http.utils;

public class UserAgent
{
    /**
     * @param name the name of the calling component, e.g. "pluginstore"
     * @return the header value, e.g. "pluginstore (Java 17.0.2; Linux)"
     */
    public static String getUserAgent( String name )
    {
        return name + " (Java " + System.getProperty( "java.version" ) + "; " + System.getProperty( "os.name" ) + ")";
    }
}
