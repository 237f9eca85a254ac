package com.inet.cache;

import com.inet.cache.internal.MemoryObserver;

/**
 * Controls the background work of the caches.
 */
public class CacheManager
{
    private CacheManager()
    {
        // static only
    }

    /**
     * Stop the thread that sweeps the timed out entries of the {@link MemoryStoreMap}s and watches the heap for the
     * caches. It is called when the web application ends.
     */
    public static void stopMemoryObserver()
    {
        MemoryObserver.stop();
    }
}
