/*
 * Binds two Flutter message channels to an OTA implementation. getEnableOTADevices is answered
 * asynchronously through a callback that serializes the device list with toMap. startOTA turns an
 * OTAParams map into parameters, calls the method and replies at once with a null result. Both
 * reply with a map holding either "result" or "error" (built by OTAMessages.wrapError), and a null
 * api unregisters both handlers.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public final class OtaApiSetup {
    public static void setUp(BinaryMessenger messenger, OTAMessages.OTAPlugin api) {
        BasicMessageChannel getEnableOTADevicesChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.OTAPlugin.getEnableOTADevices", new StandardMessageCodec());
        if (api != null) {
            getEnableOTADevicesChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The reply waits until the implementation calls back; a throw before that
                        // point is answered by the catch below.
                        api.getEnableOTADevices(result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", OTAMessages.wrapError(exception));
                        reply.reply(wrapped);
                    }
                }
            });
        } else {
            getEnableOTADevicesChannel.setMessageHandler(null);
        }
        BasicMessageChannel startOTAChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.OTAPlugin.startOTA", new StandardMessageCodec());
        if (api != null) {
            startOTAChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The reply is sent as soon as startOTA returns, so it reports only that
                        // the call did not throw.
                        api.startOTA(OTAMessages.OTAParams.fromMap((Map) message));
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", OTAMessages.wrapError(exception));
                    }
                    reply.reply(wrapped);
                }
            });
        } else {
            startOTAChannel.setMessageHandler(null);
        }
    }
}
