/*
 * Base RxJava observer whose subscribe and completion callbacks do nothing. onNext and onError
 * throw a NullPointerException unless a subclass overrides them.
 */
package com.welrerio.wifi.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ObservableSubscriber<T> implements Observer<T> {


    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T value) {
        throw null;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        throw null;
    }
}
