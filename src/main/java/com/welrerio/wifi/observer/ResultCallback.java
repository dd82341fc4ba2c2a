/*
 * Single-method callback that hands a result of type T back.
 */
package com.welrerio.wifi.observer;

public interface ResultCallback<T> {

    void onResult(T result);
}
