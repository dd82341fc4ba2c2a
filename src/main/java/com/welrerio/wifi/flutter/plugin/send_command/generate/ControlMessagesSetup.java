/*
 * Connects the four FlutterDeviceControlApi methods to Dart: each channel handler decodes the
 * incoming map with the matching fromMap, calls the api, and replies with a map holding either the
 * answer's toMap() under "result" or a wrapError map under "error". Each method has its own
 * channel name, and calling setup again replaces the handlers registered on those names.
 */
package com.welrerio.wifi.flutter.plugin.send_command.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers every FlutterDeviceControlApi channel. Passing a null api removes each handler, so the
 * same call also unregisters.
 */
public final class ControlMessagesSetup {
    /**
     * Covers the casts of each message to Map<Object, Object>; a message that is not a map throws
     * ClassCastException inside the try and becomes an error reply.
     */
    @SuppressWarnings("unchecked")
    public static void setup(BinaryMessenger messenger, ControlMessages.FlutterDeviceControlApi api) {
        // The name joins the Pigeon prefix, the api name and the method name, and must match the
        // Dart side; a later handler on the same name replaces this one.
        BasicMessageChannel<Object> pushCommandChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", new StandardMessageCodec());
        if (api != null) {
            pushCommandChannel.setMessageHandler((message, reply) -> {
                // Every reply is a map holding either "result" or "error". The answer waits for the
                // api's callback; only a synchronous throw replies at once.
                Map<String, Object> wrapped = new HashMap<>();
                // fromMap runs inside the try, so a null or malformed message, which throws
                // NullPointerException or ClassCastException, is answered with an error instead of
                // leaving Dart waiting.
                try {
                    api.pushCommand(ControlMessages.CommInfo.fromMap((Map<Object, Object>) message), result -> {
                        // A null result makes toMap() throw; when the api calls back after
                        // pushCommand has returned, that throw happens outside this try.
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    // The api methods declare no checked exceptions, so only Error and
                    // RuntimeException are caught; a ClassCastException from fromMap, for example,
                    // goes back as {"error": {"code": "ClassCastException", ...}}.
                    wrapped.put("error", ControlMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            // With the handler cleared, later Dart calls on this name reach no Java code.
            pushCommandChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> pushCommandListChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommandList", new StandardMessageCodec());
        if (api != null) {
            pushCommandListChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // CommandList.fromMap only casts "commands" to a list, so bad elements are not
                    // caught here but wherever the api reads them.
                    api.pushCommandList(ControlMessages.CommandList.fromMap((Map<Object, Object>) message), result -> {
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", ControlMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            pushCommandListChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> requestDeviceInfoChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterDeviceControlApi.requestDeviceInfo", new StandardMessageCodec());
        if (api != null) {
            requestDeviceInfoChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The answer is a DeviceAgreementBean, whose stateData bytes travel inside the
                    // reply map.
                    api.requestDeviceInfo(ControlMessages.RequestDeviceInfoAgreementBean.fromMap((Map<Object, Object>) message), result -> {
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", ControlMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            requestDeviceInfoChannel.setMessageHandler(null);
        }
        BasicMessageChannel<Object> requestGroupInfoChannel = new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.FlutterDeviceControlApi.requestGroupInfo", new StandardMessageCodec());
        if (api != null) {
            requestGroupInfoChannel.setMessageHandler((message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                    // The answer is a GroupAgreementBean; its toMap() goes under "result" just as
                    // for the other three methods.
                    api.requestGroupInfo(ControlMessages.RequestGroupInfoAgreementBean.fromMap((Map<Object, Object>) message), result -> {
                        wrapped.put("result", result.toMap());
                        reply.reply(wrapped);
                    });
                } catch (Error | RuntimeException exception) {
                    wrapped.put("error", ControlMessages.wrapError(exception));
                    reply.reply(wrapped);
                }
            });
        } else {
            // This is the last of the four channels, so after a null api no
            // FlutterDeviceControlApi handler remains.
            requestGroupInfoChannel.setMessageHandler(null);
        }
    }
}
