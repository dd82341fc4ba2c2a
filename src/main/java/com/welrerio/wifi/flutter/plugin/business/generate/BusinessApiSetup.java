/*
 * Registers or clears the single channel through which Dart fetches user information. When an api
 * is given, each message is answered synchronously with the user info (converted by toMap) under
 * "result", or with an error entry from wrapError. When api is null, the handler is removed.
 */
package com.welrerio.wifi.flutter.plugin.business.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

public final class BusinessApiSetup {
    public static void setUp(BinaryMessenger messenger, BusinessMessages.BusinessApi api) {
        BasicMessageChannel getUserInfoChannel = new BasicMessageChannel(messenger, "dev.flutter.pigeon.BusinessApi.getUserInfo", new StandardMessageCodec());
        if (api != null) {
            getUserInfoChannel.setMessageHandler(new BasicMessageChannel.MessageHandler() {
                @Override
                public void onMessage(Object message, BasicMessageChannel.Reply reply) {
                    HashMap<String, Object> wrapped = new HashMap<>();
                    try {
                        // The incoming message carries no arguments and is ignored. A
                        // RuntimeException from getUserInfo or from toMap lands in the catch.
                        wrapped.put("result", api.getUserInfo().toMap());
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", BusinessMessages.wrapError(exception));
                    }
                    reply.reply(wrapped);
                }
            });
        } else {
            getUserInfoChannel.setMessageHandler(null);
        }
    }
}
