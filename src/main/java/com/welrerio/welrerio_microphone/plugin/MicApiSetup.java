/*
 * Registers four Flutter channels (start, startForOriginFft, stop, setSensitivityRate) that
 * forward each incoming message to the matching HostApi method. Every handler replies with a map
 * holding either a null result or an error map, so a failure in the plugin reaches Flutter as data
 * instead of propagating. Passing a null api clears all four handlers.
 */
package com.welrerio.welrerio_microphone.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated class from Pigeon that represents handlers of messages from Flutter.
 */
public final class MicApiSetup {

    /**
     * Sets up an instance of `HostApi` to handle messages through the `binaryMessenger`.
     */
    public static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable Messages.HostApi api) {
        {
            // Incoming channel names use a different prefix from the outgoing names in
            // Messages.FlutterApi; each must match the Dart side string exactly.
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.start", new StandardMessageCodec());
            // Registration is keyed by channel name, so calling setUp again replaces the earlier
            // handlers.
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            Map<String, Object> wrapped = new HashMap<>();
                            // The start message carries no arguments, so message is ignored.
                            try {
                                api.start();
                                // A null result is still put under the result key so that the
                                // caller can tell success from an error entry.
                                wrapped.put("result", null);
                            } catch (Error | RuntimeException exception) {
                                // Only unchecked throwables are caught; the HostApi methods
                                // declare no checked exceptions.
                                wrapped.put("error", Messages.errorMap(exception));
                            }
                            // One reply is sent per message on both the success path and the error
                            // path.
                            reply.reply(wrapped);
                        });
            } else {
                // Clearing the handler leaves no receiver on the Android side for this name.
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.LedWifiMicApi.startForOriginFft",
                            new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            Map<String, Object> wrapped = new HashMap<>();
                            try {
                                api.startForOriginFft();
                                wrapped.put("result", null);
                            } catch (Error | RuntimeException exception) {
                                wrapped.put("error", Messages.errorMap(exception));
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.stop", new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            Map<String, Object> wrapped = new HashMap<>();
                            try {
                                api.stop();
                                wrapped.put("result", null);
                            } catch (Error | RuntimeException exception) {
                                wrapped.put("error", Messages.errorMap(exception));
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.LedWifiMicApi.setSensitivityRate",
                            new StandardMessageCodec());
            if (api != null) {
                channel.setMessageHandler(
                        (message, reply) -> {
                            Map<String, Object> wrapped = new HashMap<>();
                            try {
                                // The message is cast to a String-keyed map; a message of another
                                // type throws ClassCastException, which is caught below, as is a
                                // missing or out-of-range value failing in the plugin's parse.
                                api.setSensitivityRate(Messages.SensitivityMessage.fromMap((Map<String, Object>) message));
                                wrapped.put("result", null);
                            } catch (Error | RuntimeException exception) {
                                wrapped.put("error", Messages.errorMap(exception));
                            }
                            reply.reply(wrapped);
                        });
            } else {
                channel.setMessageHandler(null);
            }
        }
    }
}
