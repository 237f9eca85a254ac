package com.inet.thread;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

public class ThreadUtilsTest
{
    /**
     * Callers synchronize on the semaphore, so equal keys must give one object while it is in use; once all are
     * closed, the key is forgotten.
     */
    @Test
    public void equalKeysShareOneSemaphore()
    {
        ThreadUtils.Semaphore first;
        try( ThreadUtils.Semaphore a = ThreadUtils.getSemaphore( new String( "login" ) );
                        ThreadUtils.Semaphore b = ThreadUtils.getSemaphore( new String( "login" ) ) )
        {
            assertSame( a, b );
            first = a;
        }
        try( ThreadUtils.Semaphore c = ThreadUtils.getSemaphore( "login" ) )
        {
            assertNotSame( first, c );
        }
    }

    /**
     * A held write lock keeps other threads from every lock of the name until it is closed.
     */
    @Test
    public void writeLockExcludesOtherThreads() throws Exception
    {
        try( ServerLock lock = ThreadUtils.tryLock( "key" ) )
        {
            assertNotNull( lock );
            assertNull( CompletableFuture.supplyAsync( () -> ThreadUtils.tryReadLock( "key" ) ).get() );
        }
        ServerLock other = CompletableFuture.supplyAsync( () -> ThreadUtils.tryWriteLock( "key" ) ).get();
        assertNotNull( other );
    }
}
