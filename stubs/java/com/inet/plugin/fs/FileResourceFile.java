// Stand-in for the host platform: a ResourceFile on the local file system.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

public class FileResourceFile extends ResourceFile
{
    private final File file;

    public FileResourceFile( @Nonnull File file )
    {
        this.file = file;
    }

    public @Nonnull File getFile()
    {
        return file;
    }

    @Override
    public boolean exists()
    {
        return file.exists();
    }

    @Override
    public long length()
    {
        return file.length();
    }

    @Override
    public @Nonnull String getPath()
    {
        return file.getPath();
    }

    @Override
    public @Nonnull String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    @Override
    public @Nonnull ResourceFile createChild( @Nonnull String name )
    {
        return new FileResourceFile( new File( file, name ) );
    }

    @Override
    public @Nonnull InputStream getInputStream() throws IOException
    {
        return new FileInputStream( file );
    }

    /**
     * A zip file is opened in place; a folder (an unpacked plug-in or class folder) is read as archive of its files.
     */
    @Override
    public @Nonnull ArchiveFile createArchiveFile() throws IOException
    {
        return file.isDirectory() ? new ArchiveFile( file ) : new ArchiveFile( file, false );
    }
}
