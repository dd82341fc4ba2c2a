/*
 * Observes the byte reply to a BLE command and forwards it to Flutter as a
 * DeviceResponseAgreementBean. The bean is tagged with the target device id, the BLE channel and a
 * response map holding cmdId and "hex". The pending Flutter call is then answered: success for a
 * non-empty reply, and a failed result with code -1 for an empty one. The result field is cleared
 * after the first onNext, so onComplete only answers a call that got no reply at all, and onError
 * answers nothing. Subclasses read the protected fields and may replace onNext.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import common.utils.hex.HexUtil;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class SendCommandWithResultCallback implements Observer<byte[]> {

    /**
     * Pending Flutter reply; it is set to null once answered so it is never answered twice.
     */
    protected ControlMessages.Result<ControlMessages.PushCommandResult> result;
    protected final String receiveDevice;
    protected final int cmdId;
    protected final FlutterBleControl flutterBleControl;
    /**
     * When true, replies to commands 10 and 11 are read as JSON before forwarding.
     */
    protected final boolean isParserResponse;

    public SendCommandWithResultCallback(int cmdId, String receiveDevice, FlutterBleControl flutterBleControl, boolean isParserResponse, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        this.result = result;
        this.receiveDevice = receiveDevice;
        this.cmdId = cmdId;
        this.flutterBleControl = flutterBleControl;
        this.isParserResponse = isParserResponse;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(byte[] bytes) {
        if (bytes.length > 0) {
            ControlMessages.DeviceResponseAgreementBean responseAgreementBean = new ControlMessages.DeviceResponseAgreementBean();
            responseAgreementBean.setDevId(receiveDevice);
            responseAgreementBean.setCommunicationChannel(CommunicationChannels.BLE.name());
            HashMap<Object, Object> cmd = new HashMap<>();
            cmd.put("cmdId", cmdId);
            Object pload = null;
            // With parsing on, commands 10 and 11 carry a JSON Result, and its payload string is
            // forwarded. If the reply cannot be read or that payload is null, the raw bytes are sent
            // as hex. Every other case always sends the raw bytes as hex.
            if (isParserResponse) {
                //解析
                if (cmdId == 10 || cmdId == 11) {
                    // This local shadows the result field only inside this block; the null checks
                    // further down refer to the field again.
                    Result<String> result = null;
                    try {
                        result = JsonConverter.getGson().fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<Result<String>>() {
                        }.getType());
                    } catch (RuntimeException ignored) {
                        // Not a JSON Result with a text payload; the raw bytes are sent as hex.
                    }
                    if (result != null && result.getPayload() != null) {
                        pload = result.getPayload();
                    } else {
                        pload = HexUtil.bytesToHex(bytes);
                    }
                } else {
                    pload = HexUtil.bytesToHex(bytes);
                }
            } else {
                pload = HexUtil.bytesToHex(bytes);
            }
            // Despite the key name, the value may be the payload text of a parsed Result rather
            // than hex, for example for cmdId 10.
            cmd.put("hex", pload);

            responseAgreementBean.setResponseData(cmd);
            // The reply callback from Flutter is ignored; its outcome has no effect on the answer
            // given below.
            flutterBleControl.flutterCallback.onReceiveDeviceResponse(responseAgreementBean, v -> {
            });

            if (null != result) {
                result.success(flutterBleControl.createSuccessResult());
            }
        } else {
            if (null != result) {
                result.success(flutterBleControl.createFailedResult(-1, "result error"));
            }
        }
        this.result = null;
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
        // Reached with a non-null result only when no onNext came before completion, so a command
        // whose stream completes without data is still reported as a success.
        if (null != result) {
            result.success(flutterBleControl.createSuccessResult());
        }
    }
}
