/*
 * Holds the activity a presenter works for, set once by the constructor.
 */
package com.welrerio.wifi.activity;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<T extends BaseActivity> {
    public T activity;

    public BasePresenter(T activity) {
        this.activity = new WeakReference<>(activity).get();
    }
}
