package com.welrerio.hagallbjarkan.utils;

import android.util.Log;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * An Observer whose callers override only what they need; an error not handled is logged.
 */
public abstract class RxJavaObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        Log.e("RxJavaObserver", String.valueOf(e.getMessage()));
    }

    @Override
    public void onComplete() {
    }
}
