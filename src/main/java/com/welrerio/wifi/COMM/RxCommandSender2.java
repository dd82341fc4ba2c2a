/*
 * Contract for sending a command and receiving its reply bytes as an RxJava Observable.
 */
package com.welrerio.wifi.COMM;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

public interface RxCommandSender2 {
    Observable<byte[]> scheduleSend(ObservableOnSubscribe<byte[]> data);


    Observable<byte[]> sendCommand(int cmdType, byte[] transportBytes, int timeout, int retryNum);

}
