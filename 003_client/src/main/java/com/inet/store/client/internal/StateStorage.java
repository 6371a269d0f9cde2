package com.inet.store.client.internal;

import com.inet.annotations.InternalApi;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Bon;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Storage for plugin details, screenshots and other cached data
 */
@InternalApi
public class StateStorage
{
    private final PersistenceEntry cacheRoot = Persistence.getRecoveryEnabledInstance().resolve( "plugins/cache" );

    /**
     * @param key to resolve the entry for
     * @return the cache entry whose name is the URL safe base64 encoded key
     */
    @Nonnull
    private PersistenceEntry resolveEntry( @Nonnull String key )
    {
        // The key is Base64 URL encoded without padding so that any key gives a valid file name;
        // decoding the name gives the key back.
        final String name = Base64.getUrlEncoder().withoutPadding().encodeToString( key.getBytes( StandardCharsets.UTF_8 ) );
        return cacheRoot.resolve( name );
    }

    /**
     * Store a object as GZip data in the persistence layer.
     *
     * @param key to get the entry to store in
     * @param object that should be stored, null removes the value
     */
    void store( @Nonnull String key, @Nullable Object object )
    {
        PersistenceEntry entry = resolveEntry( key );
        // Each entry has its own semaphore, so writes and reads of the same key do not interleave.
        try( ThreadUtils.Semaphore persistenceSemaphore = ThreadUtils.getSemaphore( entry ) )
        {
            synchronized( persistenceSemaphore )
            {
                if( object == null )
                {
                    entry.deleteValue();
                    return;
                }
                // Data is written as Bon binary inside GZIP; load() must read it back with the
                // same layering.
                try( OutputStream out =
                        new FastBufferedOutputStream( new GZIPOutputStream( new FastBufferedOutputStream( entry.getOutputStream() ) ) ) )
                {
                    new Bon().toBinary( object, out );
                }
                catch( IOException ex )
                {
                    // A failed write is only logged, so the entry may be left partly written. A
                    // later load() of it fails and returns null.
                    LogManager.getConfigLogger().error( ex ); // we should ignore write of broken entries
                }
            }
        }
    }

    /**
     * Read the requested data
     *
     * @param <T> the expected type
     * @param key to read the data
     * @param objectClass the expected type
     * @param generics of the expected type
     * @return the readed object
     */
    @Nullable
    <T> T load( @Nonnull String key, Class<T> objectClass, final Type... generics )
    {
        PersistenceEntry entry = null;
        try
        {
            entry = resolveEntry( key );
            try( ThreadUtils.Semaphore persistenceSemaphore = ThreadUtils.getSemaphore( entry ) )
            {
                synchronized( persistenceSemaphore )
                {
                    try( InputStream inputStream = entry.getInputStream() )
                    {
                        // A missing entry returns null without logging anything.
                        if( inputStream == null )
                        {
                            return null;
                        }
                        try( InputStream in = new FastBufferedInputStream( new GZIPInputStream( inputStream ) ) )
                        {
                            return (T)new Bon().fromBinary( in, objectClass, generics );
                        }
                    }
                }
            }
        }
        catch( Throwable e )
        {
            Logger logger = LogManager.getConfigLogger();
            String message = "Error reading store cache value for key: " + key;
            if( entry != null )
            {
                message += ", persitence file: " + entry.getPath();
            }
            logger.warn( message );
            logger.warn( e );
        }
        return null;
    }

    /**
     * Remove a entry from the persistence.
     *
     * @param key to get the entry to remove
     */
    void remove( @Nonnull String key )
    {
        // Storing null deletes the value of the entry.
        store( key, null );
    }
    
    /**
     * @param key of the entry
     * @return true when key persistence file exists
     */
    public boolean exists( @Nonnull String key )
    {
        return resolveEntry( key ).exists();
    }
}
