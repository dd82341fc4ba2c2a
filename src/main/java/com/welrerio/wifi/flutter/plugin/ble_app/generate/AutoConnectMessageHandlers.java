/*
 * Binds the six AutoConnectPlugin methods to Flutter message channels, one per method, named
 * dev.flutter.pigeon.AutoConnectPlugin.<method>. For each message, the handler decodes the
 * argument map into an AutoConnectMessages type, calls the api, and replies with a map for the
 * Dart side. connect and getCurrentConnectingInfo reply from the api's Result callback. The other
 * four reply as soon as the api returns. Calling setUp again on the same messenger replaces the
 * handler of each channel, since a channel name holds one handler.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers every AutoConnectPlugin channel. Passing a null api removes each handler, so the same
 * call also unregisters.
 */
public final class AutoConnectMessageHandlers {
    @SuppressWarnings("unchecked")
    public static void setUp(BinaryMessenger messenger, AutoConnectMessages.AutoConnectPlugin api) {
        // Dart reaches this handler only through this exact channel name. The message is decoded
        // with StandardMessageCodec, so it arrives as Java maps, strings, Booleans and Integer or
        // Long numbers.
        BasicMessageChannel<Object> connectChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.connect", new StandardMessageCodec());
        if (api != null) {
            connectChannel.setMessageHandler((message, reply) -> {
                // Every reply is a map holding either "result" or "error". connect replies when the
                // api calls back; only a synchronous throw replies at once.
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The message is cast to a map without a check. A non-map message throws
                    // ClassCastException, and a null one makes fromMap throw NullPointerException;
                    // the catch below turns either into an error reply.
                    api.connect(AutoConnectMessages.ConnectParams.fromMap((Map<Object, Object>) message), result -> {
                        // For a successful connect the reply is {"result": {"success": true}}. The
                        // map is made anew for each message, so two connects in flight never share
                        // it.
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    // An IllegalStateException("busy") gives {"error": {"message":
                    // "java.lang.IllegalStateException: busy", "code": "IllegalStateException",
                    // "details": null}}.
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            connectChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> disconnectChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.disconnect", new StandardMessageCodec());
        if (api != null) {
            disconnectChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    api.disconnect(AutoConnectMessages.ConnectParams.fromMap((Map<Object, Object>) message));
                    // disconnect returns nothing, so "result" holds null. The reply goes out only
                    // after api.disconnect has returned.
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                }
                reply.reply(wrapped);
            });
        } else {
            disconnectChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> cancelConnectChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.cancelConnect", new StandardMessageCodec());
        if (api != null) {
            cancelConnectChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // cancelConnect takes no argument, so the message is not read.
                    api.cancelConnect();
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                }
                reply.reply(wrapped);
            });
        } else {
            cancelConnectChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> getCurrentConnectingInfoChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.getCurrentConnectingInfo", new StandardMessageCodec());
        if (api != null) {
            getCurrentConnectingInfoChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // When the api reports no running connect, its ConnectInfo has mac null and
                    // the reply is {"result": {"mac": null}}.
                    api.getCurrentConnectingInfo(result -> {
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            getCurrentConnectingInfoChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> setAutoConnectCacheDataChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.setAutoConnectCacheData", new StandardMessageCodec());
        if (api != null) {
            setAutoConnectCacheDataChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The map keys are id, version and stateHex. A missing key leaves that field
                    // null rather than failing the call.
                    api.setAutoConnectCacheData(AutoConnectMessages.AutoConnectCacheData.fromMap((Map<Object, Object>) message));
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                }
                reply.reply(wrapped);
            });
        } else {
            setAutoConnectCacheDataChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> setIsBackgroundConnectingChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.AutoConnectPlugin.setIsBackgroundConnecting", new StandardMessageCodec());
        if (api != null) {
            setIsBackgroundConnectingChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // A missing isConnecting key gives params holding a null Boolean, which
                    // reaches the api as it is.
                    api.setIsBackgroundConnecting(AutoConnectMessages.SetIsBackgroundConnectingParams.fromMap((Map<Object, Object>) message));
                    wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", AutoConnectMessages.wrapError(exception));
                }
                reply.reply(wrapped);
            });
        } else {
            setIsBackgroundConnectingChannel.setMessageHandler(null);
        }
    }
}
