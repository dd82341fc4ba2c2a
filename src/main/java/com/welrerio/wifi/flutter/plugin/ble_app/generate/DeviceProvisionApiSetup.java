/*
 * Connects five Flutter message channels to a device-provisioning implementation. Each handler
 * turns the incoming map into a parameter object, calls the matching method and replies with a map
 * that holds either a "result" entry or an "error" entry built by wrapError. startScan, stopScan
 * and stopProvisionDevice reply as soon as the call returns. provisionDevice and
 * getSearchDeviceInfo reply only when the implementation invokes the callback it is given. Passing
 * a null api removes all five handlers, so the same method both registers and unregisters.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public final class DeviceProvisionApiSetup {
    /**
     * Handlers are keyed by channel name on the messenger, so a later call with the same messenger
     * replaces or clears whatever an earlier call installed, even though new channel objects are
     * built each time.
     */
    public static void setUp(BinaryMessenger messenger, DeviceProvisionMessages.DeviceProvisionPlugin api) {
        // The channel name is the contract with the Dart side; if it differs by a single
        // character, the Dart call is not answered by this handler.
        BasicMessageChannel startScanChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.DeviceProvisionPlugin.startScan", new StandardMessageCodec());
        if (api != null) {
            startScanChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The raw message is cast to Map, so a payload that is not a map throws
                        // ClassCastException, which the catch below turns into an error reply.
                        api.startScan(DeviceProvisionMessages.ScanParam.fromMap((Map) message));
                        // A void method still answers with an explicit null result, so the caller
                        // can tell success apart from the error key.
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", DeviceProvisionMessages.wrapError(exception));
                    }
                    // In this handler the reply is sent once, after either the success path or the
                    // error path.
                    reply.reply(wrapped);
                }
            });
        } else {
            // With no implementation the handler is removed, so it does not keep pointing at an
            // old object.
            startScanChannel.setMessageHandler(null);
        }
        BasicMessageChannel stopScanChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.DeviceProvisionPlugin.stopScan", new StandardMessageCodec());
        if (api != null) {
            stopScanChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The incoming message is not read, because stopping takes no arguments.
                        api.stopScan();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", DeviceProvisionMessages.wrapError(exception));
                    }
                    reply.reply(wrapped);
                }
            });
        } else {
            stopScanChannel.setMessageHandler(null);
        }
        BasicMessageChannel provisionDeviceChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.DeviceProvisionPlugin.provisionDevice", new StandardMessageCodec());
        if (api != null) {
            provisionDeviceChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The reply is deferred: the lambda fills the wrapped map and replies only
                        // when the implementation reports a result, which may happen later. If the
                        // implementation never calls back, Dart never receives an answer.
                        api.provisionDevice(DeviceProvisionMessages.ProvisionParam.fromMap((Map) message), result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
                    } catch (Error | RuntimeException exception) {
                        // A throw before the callback fires is answered immediately with the error
                        // entry.
                        wrapped.put("error", DeviceProvisionMessages.wrapError(exception));
                        reply.reply(wrapped);
                    }
                }
            });
        } else {
            provisionDeviceChannel.setMessageHandler(null);
        }
        BasicMessageChannel stopProvisionDeviceChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.DeviceProvisionPlugin.stopProvisionDevice", new StandardMessageCodec());
        if (api != null) {
            stopProvisionDeviceChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        api.stopProvisionDevice();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", DeviceProvisionMessages.wrapError(exception));
                    }
                    reply.reply(wrapped);
                }
            });
        } else {
            stopProvisionDeviceChannel.setMessageHandler(null);
        }
        BasicMessageChannel getSearchDeviceInfoChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.DeviceProvisionPlugin.getSearchDeviceInfo", new StandardMessageCodec());
        if (api != null) {
            getSearchDeviceInfoChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // This follows the same deferred pattern as provisionDevice; the device is
                        // serialized with toMap when the callback runs.
                        api.getSearchDeviceInfo(DeviceProvisionMessages.GetSearchDeviceParam.fromMap((Map) message), device -> {
                            wrapped.put("result", device.toMap());
                            reply.reply(wrapped);
                        });
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", DeviceProvisionMessages.wrapError(exception));
                        reply.reply(wrapped);
                    }
                }
            });
        } else {
            getSearchDeviceInfoChannel.setMessageHandler(null);
        }
    }
}
