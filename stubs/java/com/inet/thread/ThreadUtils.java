// Stand-in for the host platform: one lock object per key, for callers that synchronize on it.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadUtils
{
    private static final Map<Object, Semaphore> SEMAPHORES = new HashMap<>();

    /**
     * A lock object for a key. All holders of the same key get the same object until the last one closes it.
     */
    public static final class Semaphore implements AutoCloseable
    {
        private final Object key;

        private int users;

        private Semaphore( Object key )
        {
            this.key = key;
        }

        @Override
        public void close()
        {
            synchronized( SEMAPHORES )
            {
                if( --users == 0 )
                {
                    SEMAPHORES.remove( key );
                }
            }
        }
    }

    /**
     * @param key the key, compared with equals
     * @return the semaphore of the key; close it when done
     */
    public static Semaphore getSemaphore( Object key )
    {
        synchronized( SEMAPHORES )
        {
            Semaphore semaphore = SEMAPHORES.computeIfAbsent( key, Semaphore::new );
            semaphore.users++;
            return semaphore;
        }
    }
}
