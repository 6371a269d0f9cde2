// Stand-in for the host platform: stream and file helpers.
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

public class IOFunctions
{
    /**
     * Reads the stream to its end and closes it.
     * @param in the stream
     * @return all bytes
     * @throws IOException on read errors
     */
    public static byte[] readBytes( InputStream in ) throws IOException
    {
        try( InputStream input = in )
        {
            return input.readAllBytes();
        }
    }

    public static byte[] readBytes( File file ) throws IOException
    {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Copies the stream to its end. Neither stream is closed.
     * @param in source
     * @param out target
     * @throws IOException on I/O errors
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException
    {
        in.transferTo( out );
    }

    /**
     * @param name a file name or relative path from outside
     * @return true if the name is absolute or climbs up with ".."
     */
    public static boolean isPathTraversal( String name )
    {
        if( name == null )
        {
            return false;
        }
        if( name.startsWith( "/" ) || name.startsWith( "\\" ) || name.indexOf( ':' ) >= 0 || name.indexOf( '\0' ) >= 0 )
        {
            return true;
        }
        for( String part : name.split( "[/\\\\]" ) )
        {
            if( part.equals( ".." ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param url a file URL
     * @return the file of the URL
     */
    public static File getFile( URL url )
    {
        try
        {
            return new File( url.toURI() );
        }
        catch( URISyntaxException | IllegalArgumentException e )
        {
            return new File( url.getPath() );
        }
    }
}
