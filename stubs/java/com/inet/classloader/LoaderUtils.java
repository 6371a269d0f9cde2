// Stand-in for the host platform: finds resources through the class loader of an object.
package com.inet.classloader;

import java.net.URL;

public class LoaderUtils
{
    /**
     * @param path the resource path relative to the class path root, without a leading '/'
     * @param context an object whose class loader is asked
     * @return the URL or null
     */
    public static URL getResource( String path, Object context )
    {
        ClassLoader loader = context.getClass().getClassLoader();
        if( loader == null )
        {
            loader = ClassLoader.getSystemClassLoader();
        }
        return loader.getResource( path.startsWith( "/" ) ? path.substring( 1 ) : path );
    }
}
