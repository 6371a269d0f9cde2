// Stand-in for the host platform: a file-like resource (plug-in archive or plug-in folder) wherever it is stored.
package com.inet.plugin.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

public abstract class ResourceFile
{
    public abstract boolean exists();

    /**
     * @return the size in bytes, 0 if it does not exist
     */
    public abstract long length();

    public abstract @Nonnull String getPath();

    public abstract @Nonnull String getAbsolutePath();

    /**
     * @param name the name of the child
     * @return the resource with this name inside this one (need not exist)
     */
    public abstract @Nonnull ResourceFile createChild( @Nonnull String name );

    /**
     * @return the content
     * @throws IOException if it can not be read
     */
    public abstract @Nonnull InputStream getInputStream() throws IOException;

    /**
     * Opens the resource as zip archive. This default copies the content to a temporary file that is deleted on close.
     * @return the archive, to be closed by the caller
     * @throws IOException if it can not be read or is no zip
     */
    public @Nonnull ArchiveFile createArchiveFile() throws IOException
    {
        File tmp = File.createTempFile( "~archive", ".zip" );
        try( InputStream in = getInputStream() )
        {
            Files.copy( in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING );
            return new ArchiveFile( tmp, true );
        }
        catch( IOException | RuntimeException e )
        {
            tmp.delete();
            throw e;
        }
    }

    @Override
    public String toString()
    {
        return getPath();
    }
}
