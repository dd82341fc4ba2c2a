// Stands in for the unserved BLE library com.example.blelibrary: waits on a thread for one result.
package com.example.blelibrary.rx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds the first result or error set; await blocks the calling thread until one is there.
 * Replies arrive on the main thread, so await must not be called on it.
 */
public class ResultWaiter<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    private T result;
    private Throwable error;

    public synchronized void setResult(T result) {
        if (latch.getCount() > 0) {
            this.result = result;
            latch.countDown();
        }
    }

    public synchronized void setError(Throwable error) {
        if (latch.getCount() > 0) {
            this.error = error;
            latch.countDown();
        }
    }

    /**
     * Returns the result, or throws the error set, or a TimeoutException when neither came within
     * timeoutMs.
     */
    public T await(long timeoutMs) throws Throwable {
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("No result within " + timeoutMs + " ms.");
        }
        synchronized (this) {
            if (error != null) {
                throw error;
            }
            return result;
        }
    }
}
