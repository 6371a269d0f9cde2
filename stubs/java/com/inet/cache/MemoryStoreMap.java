// Stand-in for the host platform: an in-memory map whose entries expire a given time after their last use.
package com.inet.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryStoreMap<K, V>
{
    private static class Entry<V>
    {
        private final V value;

        private long lastUse;

        private Entry( V value, long now )
        {
            this.value = value;
            this.lastUse = now;
        }
    }

    /** In order of last use, oldest first. */
    private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<>( 16, 0.75f, true );

    private final long timeout;

    private final boolean renewOnAccess;

    /**
     * @param timeout milliseconds after which an unused entry is dropped
     * @param renewOnAccess true if reading an entry counts as a use
     */
    public MemoryStoreMap( int timeout, boolean renewOnAccess )
    {
        this.timeout = timeout;
        this.renewOnAccess = renewOnAccess;
    }

    public synchronized V get( K key )
    {
        long now = System.currentTimeMillis();
        expire( now );
        Entry<V> entry = map.get( key );
        if( entry == null )
        {
            return null;
        }
        if( renewOnAccess )
        {
            entry.lastUse = now;
        }
        return entry.value;
    }

    public synchronized V put( K key, V value )
    {
        long now = System.currentTimeMillis();
        expire( now );
        Entry<V> old = map.put( key, new Entry<>( value, now ) );
        return old == null ? null : old.value;
    }

    public synchronized void clear()
    {
        map.clear();
    }

    private void expire( long now )
    {
        for( Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator(); it.hasNext(); )
        {
            if( now - it.next().getValue().lastUse < timeout )
            {
                if( renewOnAccess )
                {
                    // access order: all later entries are newer
                    break;
                }
                continue;
            }
            it.remove();
        }
    }
}
