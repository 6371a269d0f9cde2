// Stand-in for the host platform: an entry of the persistence; a value is a file, an entry can also hold child entries.
package com.inet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class PersistenceEntry
{
    private final Path root;

    /** relative to the root, '/' separated, no leading '/' */
    private final String path;

    PersistenceEntry( Path root, String path )
    {
        this.root = root;
        this.path = path;
    }

    private Path file()
    {
        return path.isEmpty() ? root : root.resolve( path );
    }

    /**
     * @param subPath a relative path with '/' as separator
     * @return the child entry
     */
    public PersistenceEntry resolve( String subPath )
    {
        StringBuilder sb = new StringBuilder( path );
        for( String part : subPath.split( "/" ) )
        {
            if( part.isEmpty() || part.equals( "." ) )
            {
                continue;
            }
            if( part.equals( ".." ) || part.indexOf( '\\' ) >= 0 )
            {
                throw new IllegalArgumentException( "Invalid persistence path: " + subPath );
            }
            if( sb.length() > 0 )
            {
                sb.append( '/' );
            }
            sb.append( part );
        }
        return new PersistenceEntry( root, sb.toString() );
    }

    /**
     * @return the path of the entry, starting with '/'
     */
    public String getPath()
    {
        return "/" + path;
    }

    /**
     * @return true if the entry has a value or child entries
     */
    public boolean exists()
    {
        return Files.exists( file() );
    }

    /**
     * @return the value, null if there is none
     * @throws IOException on read errors
     */
    public InputStream getInputStream() throws IOException
    {
        try
        {
            return Files.isRegularFile( file() ) ? Files.newInputStream( file() ) : null;
        }
        catch( NoSuchFileException e )
        {
            return null;
        }
    }

    /**
     * @return a stream that replaces the value
     * @throws IOException on write errors
     */
    public OutputStream getOutputStream() throws IOException
    {
        Files.createDirectories( file().getParent() );
        return Files.newOutputStream( file() );
    }

    /**
     * Replaces the value with the content of the stream.
     * @param in the new value; it is not closed
     * @throws IOException on I/O errors
     */
    public void setInputStream( InputStream in ) throws IOException
    {
        Files.createDirectories( file().getParent() );
        Path tmp = Files.createTempFile( file().getParent(), "~", ".tmp" );
        try
        {
            Files.copy( in, tmp, StandardCopyOption.REPLACE_EXISTING );
            Files.move( tmp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
        }
        finally
        {
            Files.deleteIfExists( tmp );
        }
    }

    /**
     * Removes the value; child entries stay.
     */
    public void deleteValue()
    {
        try
        {
            if( Files.isRegularFile( file() ) )
            {
                Files.delete( file() );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Removes the value and all child entries.
     */
    public void deleteTree()
    {
        if( !Files.exists( file() ) )
        {
            return;
        }
        try( Stream<Path> files = Files.walk( file() ) )
        {
            for( Path p : (Iterable<Path>)files.sorted( Comparator.reverseOrder() )::iterator )
            {
                Files.delete( p );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof PersistenceEntry && root.equals( ((PersistenceEntry)obj).root ) && path.equals( ((PersistenceEntry)obj).path );
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
