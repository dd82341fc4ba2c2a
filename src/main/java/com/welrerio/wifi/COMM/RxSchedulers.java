package com.welrerio.wifi.COMM;

import io.reactivex.f_2;
import io.reactivex.h_2;
import io.reactivex.r.b.a;

public final class RxSchedulers {
    /**
     * The service argument is not used; only the source builds the stream.
     */
    public static f_2 subscribeAsync(RxCommandSender2 service, h_2 source) {
        return f_2.i(source).V(io.reactivex.z.a.b()).D(a.a());
    }
}
