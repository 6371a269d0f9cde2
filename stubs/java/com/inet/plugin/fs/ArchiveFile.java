// Stand-in for the host platform: reads the entries of a zip archive (or of a folder, read like an unpacked archive).
package com.inet.plugin.fs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArchiveFile implements Closeable
{
    private final ZipFile zip;

    private final File folder;

    private final File deleteOnClose;

    private final Enumeration<? extends ZipEntry> zipEntries;

    private final Iterator<String> folderEntries;

    /**
     * @param file a zip file
     * @param temporary true to delete the file on close
     * @throws IOException if the file is no readable zip
     */
    ArchiveFile( @Nonnull File file, boolean temporary ) throws IOException
    {
        zip = new ZipFile( file );
        zipEntries = zip.entries();
        folder = null;
        folderEntries = null;
        deleteOnClose = temporary ? file : null;
    }

    /**
     * @param folder a folder; its files are the entries, named by their relative path with "/"
     * @throws IOException if the folder can not be listed
     */
    ArchiveFile( @Nonnull File folder ) throws IOException
    {
        Path root = folder.toPath();
        List<String> names;
        try( Stream<Path> files = Files.walk( root ) )
        {
            names = files.filter( Files::isRegularFile ).map( p -> root.relativize( p ).toString().replace( File.separatorChar, '/' ) )
                         .sorted().collect( Collectors.toList() );
        }
        this.folder = folder;
        folderEntries = names.iterator();
        zip = null;
        zipEntries = null;
        deleteOnClose = null;
    }

    /**
     * @return the next entry, or null after the last one
     */
    public @Nullable ZipEntry getNextEntry()
    {
        if( zip != null )
        {
            return zipEntries.hasMoreElements() ? zipEntries.nextElement() : null;
        }
        return folderEntries.hasNext() ? new ZipEntry( folderEntries.next() ) : null;
    }

    /**
     * @param name the full name of the entry, e.g. "META-INF/MANIFEST.MF"
     * @return the entry, or null if the archive has none with this name
     */
    public @Nullable ZipEntry getEntry( @Nonnull String name )
    {
        if( zip != null )
        {
            return zip.getEntry( name );
        }
        return new File( folder, name ).isFile() ? new ZipEntry( name ) : null;
    }

    /**
     * @param entry an entry of this archive
     * @return its content
     * @throws IOException if it can not be read
     */
    public @Nonnull InputStream getInputStream( @Nonnull ZipEntry entry ) throws IOException
    {
        if( zip != null )
        {
            return zip.getInputStream( entry );
        }
        return new FileInputStream( new File( folder, entry.getName() ) );
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if( zip != null )
            {
                zip.close();
            }
        }
        finally
        {
            if( deleteOnClose != null )
            {
                deleteOnClose.delete();
            }
        }
    }
}
