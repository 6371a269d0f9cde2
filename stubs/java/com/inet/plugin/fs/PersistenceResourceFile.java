// Stand-in for the host platform: a ResourceFile stored as a persistence entry.
package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import com.inet.persistence.PersistenceEntry;

public class PersistenceResourceFile extends ResourceFile
{
    private final PersistenceEntry entry;

    public PersistenceResourceFile( @Nonnull PersistenceEntry entry )
    {
        this.entry = entry;
    }

    public @Nonnull PersistenceEntry getEntry()
    {
        return entry;
    }

    @Override
    public boolean exists()
    {
        return entry.exists();
    }

    @Override
    public long length()
    {
        if( !entry.exists() )
        {
            return 0;
        }
        try( InputStream in = entry.getInputStream() )
        {
            return in.transferTo( OutputStream.nullOutputStream() );
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    @Override
    public @Nonnull String getPath()
    {
        return String.valueOf( entry.getPath() );
    }

    @Override
    public @Nonnull String getAbsolutePath()
    {
        return getPath();
    }

    @Override
    public @Nonnull ResourceFile createChild( @Nonnull String name )
    {
        return new PersistenceResourceFile( entry.resolve( name ) );
    }

    @Override
    public @Nonnull InputStream getInputStream() throws IOException
    {
        return entry.getInputStream();
    }
}
