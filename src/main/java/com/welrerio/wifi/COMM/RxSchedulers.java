/*
 * Wraps a source in an Observable that subscribes on RxJava's io scheduler and delivers results on
 * the Android main thread.
 */
package com.welrerio.wifi.COMM;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class RxSchedulers {
    public static Observable subscribeAsync(RxCommandSender2 service, ObservableOnSubscribe source) {
        return Observable.create(source).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
