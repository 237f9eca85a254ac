package com.inet.thread;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Locks on keys: a shared monitor object per key ({@link #getSemaphore(Object)}) and read/write locks per name.
 */
public class ThreadUtils
{
    /**
     * The semaphores in use, by key. Guarded by itself.
     */
    private static final HashMap<Object, Semaphore> SEMAPHORES = new HashMap<>();

    /**
     * The read/write locks in use, by name. Guarded by itself.
     */
    private static final HashMap<String, KeyLock> LOCKS = new HashMap<>();

    /**
     * Get the semaphore of the key. While it is not closed, every call with an equal key returns the same object, so
     * the callers synchronize on it. Close it when done, best with try-with-resources.
     * 
     * @param key the key, compared with equals
     * @return the semaphore of the key
     */
    public static @Nonnull Semaphore getSemaphore( @Nonnull Object key )
    {
        synchronized( SEMAPHORES )
        {
            Semaphore semaphore = SEMAPHORES.computeIfAbsent( key, Semaphore::new );
            semaphore.users++;
            return semaphore;
        }
    }

    /**
     * Try to acquire the exclusive lock of the name without waiting. It is the write lock of the name.
     * 
     * @param key the name of the lock
     * @return the lock or null if another thread holds a lock of the name
     */
    public static @Nullable ServerLock tryLock( @Nonnull String key )
    {
        return tryWriteLock( key );
    }

    /**
     * Try to acquire the read lock of the name without waiting.
     * 
     * @param key the name of the lock
     * @return the lock or null if another thread holds the write lock of the name
     */
    public static @Nullable ServerLock tryReadLock( @Nonnull String key )
    {
        return acquire( key, false, 0 );
    }

    /**
     * Try to acquire the write lock of the name without waiting.
     * 
     * @param key the name of the lock
     * @return the lock or null if another thread holds a lock of the name
     */
    public static @Nullable ServerLock tryWriteLock( @Nonnull String key )
    {
        return acquire( key, true, 0 );
    }

    /**
     * Acquire the read lock of the name, waiting at most the timeout.
     * 
     * @param key the name of the lock
     * @param timeOut the maximum wait in milliseconds
     * @return the lock
     * @throws IllegalStateException if the lock was not acquired in time or the thread was interrupted
     */
    public static @Nonnull ServerLock getReadLock( @Nonnull String key, long timeOut )
    {
        return acquireOrThrow( key, false, timeOut );
    }

    /**
     * Acquire the write lock of the name, waiting at most the timeout.
     * 
     * @param key the name of the lock
     * @param timeOut the maximum wait in milliseconds
     * @return the lock
     * @throws IllegalStateException if the lock was not acquired in time or the thread was interrupted
     */
    public static @Nonnull ServerLock getWriteLock( @Nonnull String key, long timeOut )
    {
        return acquireOrThrow( key, true, timeOut );
    }

    /**
     * Acquire a lock of the name, waiting at most the timeout.
     * 
     * @param key the name of the lock
     * @param write true for the write lock, false for the read lock
     * @param timeOut the maximum wait in milliseconds
     * @return the lock
     * @throws IllegalStateException if the lock was not acquired in time or the thread was interrupted
     */
    private static @Nonnull ServerLock acquireOrThrow( @Nonnull String key, boolean write, long timeOut )
    {
        ServerLock lock = acquire( key, write, timeOut );
        if( lock == null )
        {
            throw new IllegalStateException( "Timeout of " + timeOut + " ms for the " + (write ? "write" : "read") + " lock of " + key );
        }
        return lock;
    }

    /**
     * Acquire a lock of the name, waiting at most the timeout.
     * 
     * @param key the name of the lock
     * @param write true for the write lock, false for the read lock
     * @param timeOut the maximum wait in milliseconds, 0 for no wait
     * @return the lock or null if it was not acquired
     * @throws IllegalStateException if the thread was interrupted
     */
    private static @Nullable ServerLock acquire( @Nonnull String key, boolean write, long timeOut )
    {
        KeyLock keyLock;
        synchronized( LOCKS )
        {
            keyLock = LOCKS.computeIfAbsent( key, KeyLock::new );
            keyLock.users++;
        }
        Lock lock = write ? keyLock.lock.writeLock() : keyLock.lock.readLock();
        boolean locked = false;
        try
        {
            locked = timeOut <= 0 ? lock.tryLock() : lock.tryLock( timeOut, TimeUnit.MILLISECONDS );
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException( e );
        }
        finally
        {
            if( !locked )
            {
                keyLock.release();
            }
        }
        if( !locked )
        {
            return null;
        }
        return () -> {
            lock.unlock();
            keyLock.release();
        };
    }

    /**
     * The read/write lock of a name with the count of its users.
     */
    private static class KeyLock
    {
        private final String                 key;

        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        private int                          users;

        /**
         * Create the lock of a name.
         * 
         * @param key the name
         */
        private KeyLock( String key )
        {
            this.key = key;
        }

        /**
         * One user is done; the last one removes the lock from the map.
         */
        private void release()
        {
            synchronized( LOCKS )
            {
                if( --users == 0 )
                {
                    LOCKS.remove( key );
                }
            }
        }
    }

    /**
     * The shared monitor object of a key. Closing it ends the use by the caller; when all users have closed it, a later
     * {@link ThreadUtils#getSemaphore(Object)} gives a new object.
     */
    public static final class Semaphore implements AutoCloseable
    {
        private final Object key;

        private int          users;

        /**
         * Create the semaphore of a key.
         * 
         * @param key the key
         */
        private Semaphore( Object key )
        {
            this.key = key;
        }

        /**
         * End the use of this semaphore.
         */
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
}
