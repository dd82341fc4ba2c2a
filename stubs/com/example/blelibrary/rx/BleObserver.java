// Stands in for the unserved BLE library com.example.blelibrary: an observer to override in part.
package com.example.blelibrary.rx;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Every callback does nothing until it is overridden, so an error nobody handles is dropped.
 */
public class BleObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
