/*
 * Turns a single Boolean send outcome into the reply for a pending Flutter call: true gives a
 * success result, and false gives a failed result with code -1. Only the first emission answers,
 * because the result is dropped afterwards, and errors and completion send nothing.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

public class SendCommandNoResultCallback implements Observer<Boolean> {

    private ControlMessages.Result<ControlMessages.PushCommandResult> result;
    private final FlutterBleControl flutterBleControl;

    public SendCommandNoResultCallback(ControlMessages.Result<ControlMessages.PushCommandResult> result, FlutterBleControl flutterBleControl) {

        this.result = result;
        this.flutterBleControl = flutterBleControl;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Boolean success) {
        // Null once a reply has gone out, or if none was given, so later values are ignored.
        if (this.result == null) {
            return;
        }
        if (success) {
            result.success(flutterBleControl.createSuccessResult());
        } else {
            // A failed send still goes through success(), carrying the failure inside the result
            // object.
            result.success(flutterBleControl.createFailedResult(-1, "Ble send failed!"));
        }

        this.result = null;
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
