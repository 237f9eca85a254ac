package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The strategy of limiting the memory used by the cache.
 */
interface MemoryLimiter
{
    long getMaxMemory();

    long getUsedMemory();

    /**
     * @return free memory in bytes
     */
    long getFreeMemory();

    /**
     * listeners may be null, so implementations must handle the case where no listener list
     * exists.
     */
    void notifyListeners( @Nullable List<MemoryListener> listeners, long amount );

    void setPercentageThresholds( double low, double high );

    void onMemoryLow();

    void onMemoryHigh();

    void onMemoryNormal();

}
