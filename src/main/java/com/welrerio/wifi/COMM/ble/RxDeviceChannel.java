/*
 * Wraps the BLE callback send in an RxJava Observable. Each subscription sends the bytes once
 * through BleDeviceManager.sendWithCallbacks for this device's MAC. It then emits the single
 * response and completes, or emits the error. The subscription is scheduled through
 * RxSchedulers.subscribeAsync.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.RxCommandSender2;
import com.welrerio.wifi.COMM.RxSchedulers;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxDeviceChannel implements RxCommandSender2 {
    BaseDeviceInfo deviceInfo;

    public RxDeviceChannel(BaseDeviceInfo baseDeviceInfo) {
        this.deviceInfo = baseDeviceInfo;
    }

    // Emits the single response (or the error) and then completes.
    private void sendAndListen(byte[] bArr, ObservableEmitter emitter) {
        BleDeviceManager.sendWithCallbacks(this.deviceInfo.getMacAddress(), bArr, response -> {
            emitter.onNext(response);
            emitter.onComplete();
        }, error -> {
            emitter.onError(error);
            // An error terminates the emitter, so the onComplete that follows has no effect on
            // subscribers.
            emitter.onComplete();
        });
    }

    @Override // com.welrerio.wifi.COMM.RxCommandSender2
    public Observable scheduleSend(ObservableOnSubscribe source) {
        return RxSchedulers.subscribeAsync(this, source);
    }

    @Override
    public Observable<byte[]> sendCommand(int i, byte[] bArr, int i2, int i3) {
        // Only the payload is used; the command id and the two int arguments are ignored. If the
        // device has no open connection, the Observable never emits.
        return scheduleSend(emitter -> sendAndListen(bArr, emitter));
    }
}
