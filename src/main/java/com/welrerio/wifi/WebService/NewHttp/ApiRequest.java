package com.welrerio.wifi.WebService.NewHttp;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the request wrappers: a request runs on the I/O scheduler and its result is delivered
 * on the main thread, where the callers update their screens.
 */
public class ApiRequest {

    public static <T> Observable<T> call(Observable<T> request) {
        return request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
