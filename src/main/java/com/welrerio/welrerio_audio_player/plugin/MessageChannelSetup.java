/*
 * Wires each of the ten PlayerApi operations to its own Flutter BasicMessageChannel. Every channel
 * is named with the "dev.flutter.pigeon.LedWifiMusicApi." prefix and uses StandardMessageCodec.
 * Every handler replies with a map holding either a "result" entry or an "error" entry built by
 * Messages.toErrorMap. Operations that take an argument cast the incoming message to a map and
 * decode it with fromMap. Calling setUp with null removes all ten handlers; onDetachedFromEngine
 * does this before releasing the player.
 */
package com.welrerio.welrerio_audio_player.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public final class MessageChannelSetup {

    // Registers the PlayerApi handlers on the messenger; a null api clears them.
    public static void setUp(BinaryMessenger binaryMessenger, Messages.PlayerApi apiImpl) {
        {
            // The channel name must match the Dart side exactly, otherwise calls never reach this
            // handler.
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.setDataSource", new StandardMessageCodec());
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        // The payload is cast to a map. A non-map payload, or a field of the wrong
                        // type, raises ClassCastException, which the catch below turns into an
                        // error reply.
                        Messages.SourceMessage input = Messages.SourceMessage.fromMap((Map<String, Object>) message);
                        // The reply is sent from inside the callback, so Flutter gets its answer
                        // whenever setDataSource invokes it. The SetSourceResult map is nested
                        // under "result".
                        apiImpl.setDataSource(input, result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
                        reply.reply(wrapped);
                    }
                });
            } else {
                // Setting a null handler unregisters the channel, so later calls on this name get
                // no handler.
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.pause", new StandardMessageCodec());
            // No arguments are read for pause. The message content is ignored.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        // A void operation puts a null "result". The single reply after the
                        // try/catch carries either that null result or the error map.
                        apiImpl.pause();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.play", new StandardMessageCodec());
            // Same pattern as pause: the call runs synchronously on the channel's thread and is
            // then acknowledged.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        apiImpl.play();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getCurrentPosition", new StandardMessageCodec());
            // Unlike the void operations, this one returns its value directly and needs no
            // callback.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        // The returned PositionMessage is converted to a map with "position" and
                        // "duration" keys.
                        Messages.PositionMessage output = apiImpl.getCurrentPosition();
                        wrapped.put("result", output.toMap());
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.seekTo", new StandardMessageCodec());
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        // The seek target arrives as a map with "position" and optionally
                        // "duration", decoded by PositionMessage.fromMap. The null values it
                        // yields for missing keys are passed on unchanged.
                        Messages.PositionMessage input = Messages.PositionMessage.fromMap((Map<String, Object>) message);
                        apiImpl.seekTo(input);
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerPositionListener", new StandardMessageCodec());
            // Registration takes no payload, and the reply is a null result once the call returns.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        apiImpl.registerPositionListener();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerVisualizerListener", new StandardMessageCodec());
            // Same shape as the other register channels: no arguments, and a null result on
            // success.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        apiImpl.registerVisualizerListener();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerStateChangedListener", new StandardMessageCodec());
            // On the plugin, this must come before the first setDataSource for completion events
            // to be wired.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        apiImpl.registerStateChangedListener();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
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
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getMusics", new StandardMessageCodec());
            // The incoming message is not read here, because getMusics takes no input.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        // As with setDataSource, the reply waits for the callback. The list is
                        // sent under "result" as a map with a "musicsJson" entry.
                        apiImpl.getMusics(result -> {
                            wrapped.put("result", result.toMap());
                            reply.reply(wrapped);
                        });
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
                        reply.reply(wrapped);
                    }
                });
            } else {
                channel.setMessageHandler(null);
            }
        }
        {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.release", new StandardMessageCodec());
            // Flutter gets the reply only after release has returned, or has thrown and been
            // turned into an error.
            if (apiImpl != null) {
                channel.setMessageHandler((message, reply) -> {
                    Map<String, Object> wrapped = new HashMap<>();
                    try {
                        apiImpl.release();
                        wrapped.put("result", null);
                    } catch (Error | RuntimeException exception) {
                        wrapped.put("error", Messages.toErrorMap((Throwable) exception));
                    }
                    reply.reply(wrapped);
                });
            } else {
                channel.setMessageHandler(null);
            }
        }
    }
}
