package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The write side of one read-write lock. It is reentrant, so a body may take it again on the same
 * thread.
 */
public class LockUtils {

    public interface Supplier<T> {
        T get();
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Waits for the lock, runs the body and releases the lock, also when the body throws.
     */
    public void writeLock(Runnable body) {
        lock.writeLock().lock();
        try {
            body.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Runs the body only if the lock is free at once; otherwise returns busyValue without waiting.
     */
    public <T> T writeTryLock(Supplier<T> body, T busyValue) {
        if (!lock.writeLock().tryLock()) {
            return busyValue;
        }
        try {
            return body.get();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
