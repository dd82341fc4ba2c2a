/*
 * Binds the five ConfigPlugin methods to Flutter message channels named
 * dev.flutter.pigeon.ConfigPlugin.<method>, decoding each message map into a BleAppConfigMessages
 * type before calling the api. getDependenciesPermissions, requestPermission and
 * syncDevicesAndGroups hand the api a Result callback and reply only when it is called.
 * startHandler and stopHandler reply once the api returns. Calling setUp again on the same
 * messenger replaces the handlers of all five channels.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers every ConfigPlugin channel. Passing a null api removes each handler, so the same call
 * also unregisters.
 */
public final class ConfigMessageHandlers {
    @SuppressWarnings("unchecked")
    public static void setUp(BinaryMessenger messenger, BleAppConfigMessages.ConfigPlugin api) {
        BasicMessageChannel<Object> getDependenciesPermissionsChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.ConfigPlugin.getDependenciesPermissions", new StandardMessageCodec());
        if (api != null) {
            getDependenciesPermissionsChannel.setMessageHandler((message, reply) -> {
                // Every reply is a map holding either "result" or "error". An asynchronous call
                // replies when the api calls back; only a synchronous throw replies at once.
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The reply is {"result": {"jsons": [...]}}, where each string in jsons is one
                    // AppDependenciesPermission written as JSON.
                    api.getDependenciesPermissions(result -> {
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    // Only Error and RuntimeException are caught, and only while
                    // api.getDependenciesPermissions runs. A callback that runs later is outside
                    // this try.
                    wrapped.put("error", BleAppConfigMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            getDependenciesPermissionsChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> requestPermissionChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.ConfigPlugin.requestPermission", new StandardMessageCodec());
        if (api != null) {
            requestPermissionChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The map needs the keys permission and isGrant. The value the api passes to
                    // the callback is ignored, and "result" is always null.
                    api.requestPermission(BleAppConfigMessages.AppDependenciesPermission.fromMap((Map<Object, Object>) message), result -> {
                        wrapped.put("result", null);
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", BleAppConfigMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            requestPermissionChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> startHandlerChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.ConfigPlugin.startHandler", new StandardMessageCodec());
        if (api != null) {
            startHandlerChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // startHandler takes no argument, so the message is not read.
                    api.startHandler();
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", BleAppConfigMessages.wrapError(exception));
                }
                // The reply is sent after the try, so it goes out whether startHandler returned or
                // threw.
                reply.reply(wrapped);
            });
        } else {
            startHandlerChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> stopHandlerChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.ConfigPlugin.stopHandler", new StandardMessageCodec());
        if (api != null) {
            stopHandlerChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // withAction is passed on as sent; a missing key gives null.
                    api.stopHandler(BleAppConfigMessages.StopHandlerParams.fromMap((Map<Object, Object>) message));
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", BleAppConfigMessages.wrapError(exception));
                }
                reply.reply(wrapped);
            });
        } else {
            stopHandlerChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> syncDevicesAndGroupsChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.ConfigPlugin.syncDevicesAndGroups", new StandardMessageCodec());
        if (api != null) {
            syncDevicesAndGroupsChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The JSON text is passed on as a string, unparsed. The Dart call completes
                    // only when the api calls back, so it waits for as long as the sync takes.
                    api.syncDevicesAndGroups(BleAppConfigMessages.BleDevicesAndGroupsJson.fromMap((Map<Object, Object>) message), result -> {
                        wrapped.put("result", null);
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", BleAppConfigMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            syncDevicesAndGroupsChannel.setMessageHandler(null);
        }
    }
}
