/*
 * Handles a BLE reply that may carry a pushed device state. The bytes are read as a JSON Result
 * with a text payload. A payload starting with "81" (exact case) or "ea81" (any case) is converted
 * from hex into the ZGHBDevice state of the device named by receiveDevice, and Flutter is then
 * told of the update. This class replaces the parent's onNext entirely, so nothing is forwarded
 * through onReceiveDeviceResponse here; the pending Flutter result is answered once and then
 * dropped.
 */
package com.welrerio.wifi.flutter.bean.ble.command_callback;

import common.utils.hex.HexUtil;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.nio.charset.StandardCharsets;

public class BleStateUploadCallback extends SendCommandWithResultCallback {


    /**
     * Response parsing is switched on for the parent, though the overridden onNext does its own
     * parsing.
     */
    public BleStateUploadCallback(int cmdId, String receiveDevice, FlutterBleControl flutterBleControl, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        super(cmdId, receiveDevice, flutterBleControl, true, result);
    }

    @Override
    public void onNext(byte[] bytes) {
        if (bytes.length > 0) {
            Result<String> pushResult = null;
            try {
                pushResult = JsonConverter.getGson().fromJson(new String(bytes, StandardCharsets.UTF_8), new TypeToken<Result<String>>() {
                }.getType());
            } catch (RuntimeException ignored) {
                // Not a JSON Result with a text payload; nothing is applied as state.
            }
            // A payload matching neither prefix, or a reply that is not such JSON, still ends in a
            // success reply below; only the state update is skipped.
            if (pushResult != null && pushResult.getPayload() != null
                    && (pushResult.getPayload().startsWith("81") || pushResult.getPayload().toLowerCase().startsWith("ea81"))) {
                //push result
                BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(receiveDevice);
                // The state is applied only when the device is known and its library device is a
                // ZGHBDevice; a device of any other type is left as is.
                if (null != bleDevice && bleDevice.getLibDevice() instanceof ZGHBDevice) {
                    ZGHBDevice zghbDevice = (ZGHBDevice) bleDevice.getLibDevice();
                    zghbDevice.setState(HexUtil.hexToBytes(pushResult.getPayload()));
                    flutterBleControl.onDeviceUpdate(bleDevice.getLibDevice());
                }
            }

            if (null != result) {
                result.success(flutterBleControl.createSuccessResult());
            }

        } else {
            if (null != result) {
                result.success(flutterBleControl.createFailedResult(-1, "command result not match!"));
            }
        }
        // Clearing the result makes later emissions and the inherited onComplete skip their reply,
        // so Flutter gets a single answer.
        this.result = null;
    }


}
