package com.welrerio.wifi.WebService.NewHttp;

import io.reactivex.functions.Consumer;

/**
 * Error consumer for a server request's subscribe(onNext, onError). A RequestErrorException from
 * ResponseUnwrapper is passed on as it is; any other failure (no network, timeout, a broken
 * response) arrives as code -1 with the failure's message.
 */
public abstract class RequestErrorCallback implements Consumer<Throwable> {

    @Override
    public void accept(Throwable throwable) {
        if (throwable instanceof RequestErrorException) {
            onRequestError((RequestErrorException) throwable);
        } else {
            onRequestError(new RequestErrorException(-1, throwable.getMessage()));
        }
    }

    public abstract void onRequestError(RequestErrorException e);
}
