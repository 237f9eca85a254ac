package com.inet.search.index;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provides the lock used within the search index.
 */
class IndexLock {

  private final ReadWriteLock rwLock;

  private final Lock readLock;

  private final Lock writeLock;

  /**
   * Decides which of the conditional lock pairs actually lock. lockWrite, unlockWrite, lockRead
   * and unlockRead ignore it.
   */
  private final boolean locking;

  IndexLock( boolean locking) {
    this.locking = locking;
    // A fair lock grants waiting threads roughly in arrival order, so a stream of readers cannot
    // starve a writer.
    rwLock = new ReentrantReadWriteLock(true);
    readLock = rwLock.readLock();
    writeLock = rwLock.writeLock();
  }

  boolean isLocking() {
    return locking;
  }

  /**
   * The locks will only performed if <code>locking == true</code>.
   */
  void lockWriteIfLocking() {
    if(locking) {
      writeLock.lock();
    }
  }

  /**
   * The locks will only performed if <code>locking == true</code>.
   */
  void unlockWriteIfLocking() {
    // Each unlock must pair with the matching lock call. Unlocking a write lock that is not held
    // throws IllegalMonitorStateException.
    if(locking) {
      writeLock.unlock();
    }
  }

  /**
   * The locks will only performed if <code>locking == false</code>.
   */
  void lockWriteIfNotLocking() {
    if(!locking) {
      writeLock.lock();
    }
  }

  /**
   * The locks will only performed if <code>locking == false</code>.
   */
  void unlockWriteIfNotLocking() {
    if(!locking) {
      writeLock.unlock();
    }
  }

  /**
   * Always lock.
   */
  void lockWrite() {
    writeLock.lock();
  }

  /**
   * Always unlock.
   */
  void unlockWrite() {
    writeLock.unlock();
  }

  /**
   * A read lock cannot be upgraded. Calling lockWrite while holding the read lock blocks forever.
   */
  void lockRead() {
    readLock.lock();
  }

  void unlockRead() {
    readLock.unlock();
  }
}
