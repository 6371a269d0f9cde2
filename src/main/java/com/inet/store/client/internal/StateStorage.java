/*
 * Persists arbitrary objects in a "plugins/cache" directory of the recovery-enabled persistence,
 * one entry per string key. Values are Bon-encoded to binary and gzip-compressed on write, then
 * decoded the same way on read; writing null deletes the entry. Reads and writes of one entry take
 * a semaphore obtained for that entry and synchronize on it.
 */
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

@InternalApi
public class StateStorage {

    private final PersistenceEntry cacheDir = Persistence.getRecoveryEnabledInstance().resolve( "plugins/cache" );

    private @Nonnull PersistenceEntry resolveEntry( @Nonnull String key ) {
        // convert the key into a file system compatible name
        String encodedKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes( StandardCharsets.UTF_8) );
        return cacheDir.resolve( encodedKey );
    }

    void write( @Nonnull String key, @Nullable Object data ){
        PersistenceEntry entry = resolveEntry( key );
        try(ThreadUtils.Semaphore persistenceSemaphore = ThreadUtils.getSemaphore( entry )){
            synchronized( persistenceSemaphore ){
                // A null value deletes the entry; remove relies on this.
                if( data == null ) {
                    entry.deleteValue();
                    return;
                }
                try( OutputStream out = new FastBufferedOutputStream( new GZIPOutputStream( new FastBufferedOutputStream( entry.getOutputStream() ) ) ) ) {
                    new Bon().toBinary( data, out );
                } catch( IOException e ) {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }
    }

    <T> @Nullable T read( @Nonnull String key, Class<T> clazz, Type... genericClassArgumentTypes ){
        PersistenceEntry entry = null;
        try {
            entry = resolveEntry( key );
            try( ThreadUtils.Semaphore persistenceSemaphore = ThreadUtils.getSemaphore( entry )){
                synchronized( persistenceSemaphore ){
                    try( InputStream inputStream = entry.getInputStream() ){
                        // When nothing is stored, the caller gets null, the same result as a
                        // failed read.
                        if( inputStream == null ) {
                            return null;
                        }
                        try( FastBufferedInputStream in = new FastBufferedInputStream( new GZIPInputStream( inputStream ) ) ) {
                            return new Bon().fromBinary( in, clazz, genericClassArgumentTypes );
                        }
                    }
                }
            }
        } catch( Throwable e ) {
            Logger logger = LogManager.getConfigLogger();
            String message = "Error reading store cache value for key: " + key;
            if( entry != null ) {
                message += ", persitence file: " + entry.getPath();
            }
            logger.warn( message );
            logger.warn( e );
        }
        return null;
    }

    void remove( @Nonnull String key )
    {
        write(key, null);
    }

    /**
     * check if the data was stored in the store
     *
     * @param key key to check
     * @return true, if the data was store for this key
     */
    public boolean exists( @Nonnull String key )
    {
        // Checks existence without taking the entry's semaphore.
        PersistenceEntry persistenceEntry = resolveEntry( key );
        return persistenceEntry.exists();
    }


}
