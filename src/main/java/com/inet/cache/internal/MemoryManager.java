package com.inet.cache.internal;

import com.inet.cache.MemoryListener;

import java.util.List;

import javax.annotation.Nullable;

interface MemoryManager
{
    long getMaxMemory();

    long exceedingGoodMemoryThreshold();

    long exceedingLowMemoryThresholdWithGC();

    /**
     * memListToCall may be null, so implementations must handle a missing list.
     */
    void fireMemoryEvents( @Nullable List<MemoryListener> memListToCall, long heapUsed );

    /**
     * Sets the low and good memory thresholds as percentages.
     */
    void setPercentageThresholds( double lowMemoryPercentage, double goodMemoryPercentage );

    void blockOnLowMemory();

    /**
     * Increase the number of threads that using memory.
     */
    void incThreadCount();

    /**
     * Decrease the number of threads that using memory.
     */
    void decThreadCount();

}
