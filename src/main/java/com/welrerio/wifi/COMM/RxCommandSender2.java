package com.welrerio.wifi.COMM;

import io.reactivex.f_2;
import io.reactivex.h_2;

/**
 * Reactive command sending: each call yields the reply bytes as a stream.
 */
public interface RxCommandSender2 {
    f_2<byte[]> scheduleSend(h_2<byte[]> data);


    f_2<byte[]> sendCommand(int cmdType, byte[] transportBytes, int timeout, int retryNum);

}
