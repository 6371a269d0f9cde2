// Stand-in for the host platform: a ResourceFile inside the web application of a servlet context.
package com.inet.plugin.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jakarta.servlet.ServletContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ServletResourceFile extends ResourceFile
{
    private final ServletContext context;

    private final String path;

    /**
     * @param context the servlet context
     * @param path the path inside the web application, starting with "/"
     */
    public ServletResourceFile( @Nonnull ServletContext context, @Nonnull String path )
    {
        this.context = context;
        this.path = path;
    }

    private @Nullable URL getURL()
    {
        try
        {
            return context.getResource( path );
        }
        catch( MalformedURLException e )
        {
            return null;
        }
    }

    @Override
    public boolean exists()
    {
        return getURL() != null;
    }

    @Override
    public long length()
    {
        URL url = getURL();
        if( url == null )
        {
            return 0;
        }
        try
        {
            URLConnection connection = url.openConnection();
            long length = connection.getContentLengthLong();
            connection.getInputStream().close();
            return Math.max( length, 0 );
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    @Override
    public @Nonnull String getPath()
    {
        return path;
    }

    @Override
    public @Nonnull String getAbsolutePath()
    {
        String real = context.getRealPath( path );
        return real != null ? real : path;
    }

    @Override
    public @Nonnull ResourceFile createChild( @Nonnull String name )
    {
        return new ServletResourceFile( context, path.endsWith( "/" ) ? path + name : path + '/' + name );
    }

    @Override
    public @Nonnull InputStream getInputStream() throws IOException
    {
        InputStream in = context.getResourceAsStream( path );
        if( in == null )
        {
            throw new FileNotFoundException( path );
        }
        return in;
    }
}
