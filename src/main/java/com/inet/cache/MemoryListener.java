package com.inet.cache;

/**
 * Is told by the memory observer when the used heap reaches its limit, so that memory held for caching can be freed.
 */
public interface MemoryListener
{
    /**
     * Called on the memory observer thread while the used heap is above the limit.
     */
    void memoryLow();
}
