package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A value handed from one thread to a waiting one. The first setValue or setThrowable counts;
 * later calls are ignored.
 */
public class ResultFuture<T> {

    private final CountDownLatch latch = new CountDownLatch(1);

    private T value;

    private Throwable throwable;

    public void setValue(T value) {
        synchronized (this) {
            if (latch.getCount() == 0) {
                return;
            }
            this.value = value;
            latch.countDown();
        }
    }

    public void setThrowable(Throwable throwable) {
        synchronized (this) {
            if (latch.getCount() == 0) {
                return;
            }
            this.throwable = throwable;
            latch.countDown();
        }
    }

    /**
     * Waits without limit. A stored throwable is thrown, wrapped in a RuntimeException unless it
     * is one.
     */
    public T getValue() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result();
    }

    /**
     * Waits at most the given milliseconds and throws a RuntimeException when they run out.
     */
    public T getValue(long milliseconds) {
        try {
            if (!latch.await(milliseconds, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("time out after " + milliseconds + " ms.");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return result();
    }

    private synchronized T result() {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable != null) {
            throw new RuntimeException(throwable);
        }
        return value;
    }
}
