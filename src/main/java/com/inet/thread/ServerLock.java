package com.inet.thread;

/**
 * A lock held on a named key, given by {@link ThreadUtils} and the persistence. Closing it releases the lock; it is
 * closed by the thread that acquired it.
 */
public interface ServerLock extends AutoCloseable
{
    /**
     * Release the lock.
     */
    @Override
    void close();
}
