/*
 * Holds the result of one write and is completed once, by set or setThrowable; whichever comes
 * first wins, and the later call only wakes waiters. Callers either block in join or register a
 * consumer with thenAccept or exception. A consumer registered after completion runs at once on
 * the caller's thread; otherwise it runs on the completing thread inside the lock. Each kind holds
 * one consumer, and a later registration replaces the earlier one.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.Objects;

public class WriteFuture<T> {

    private static final String TAG = WriteFuture.class.getName();

    private boolean isSet = false;

    private boolean isException = false;

    private T obj;

    private Throwable throwable;

    private Consumer<T> accept;

    private Consumer<Throwable> exAccept;

    /**
     * Returns a future that is already failed with t.
     */
    public static <T> WriteFuture<T> exception(Throwable t) {
        WriteFuture<T> writeFuture = new WriteFuture<>();

        writeFuture.setThrowable(t);

        return writeFuture;
    }

    public WriteFuture<T> exception(Consumer<Throwable> ex) {

        synchronized (this) {

            if (ex == null) {
                throw new NullPointerException("Exception consumer is null.");
            }

            exAccept = ex;

            if (isException) {
                ex.accept(this.throwable);
            }
        }

        return this;
    }

    /**
     * Waits until either outcome. After a failure obj was never assigned, so this returns null,
     * the same as on interrupt.
     */
    public T join() {

        synchronized (this) {

            try {

                while (!isSet && !isException) {
                    wait();
                }

                return obj;

            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for result.", e);
                return null;
            }

        }

    }

    public void set(T obj) {

        synchronized (this) {

            // Waiters wake only after this block releases the lock, so calling notifyAll before
            // the checks is harmless.
            notifyAll();

            if (isException) {
                return;
            }

            isSet = true;
            this.obj = obj;

            if (accept != null) {
                accept.accept(obj);
            }
        }
    }

    public void setThrowable(Throwable t) {

        synchronized (this) {

            notifyAll();

            // Ignored once a value was set, so a late failure cannot override success.
            if (isSet) {
                return;
            }

            isException = true;

            this.throwable = t;

            if (exAccept != null) {
                exAccept.accept(this.throwable);
            }
        }

    }

    public WriteFuture<T> thenAccept(Consumer<T> values) {

        synchronized (this) {

            if (values == null) {
                throw new NullPointerException("Value consumer is null.");
            }

            accept = values;

            // A value that is already set is delivered at once; a pending exception does not call
            // this consumer.
            if (isSet) {
                accept.accept(this.obj);
            }
        }

        return this;
    }
}
