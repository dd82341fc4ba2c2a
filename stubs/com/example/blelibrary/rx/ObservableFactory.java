// Stands in for the unserved BLE library com.example.blelibrary: builds work that runs off the main thread.
package com.example.blelibrary.rx;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The source runs on an I/O thread when subscribed to; its items reach the observer on the main
 * thread. Raw types, so that a lambda source can feed an observer of any item type.
 */
public final class ObservableFactory {
    private static final Scheduler MAIN_THREAD =
            Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));

    private ObservableFactory() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Observable create(ObservableOnSubscribe source) {
        return Observable.create(source).subscribeOn(Schedulers.io()).observeOn(MAIN_THREAD);
    }
}
