/*
 * Connects ten music-control channels to a ZGLedWifiMusicApi implementation using the standard
 * codec. setDataSource and getMusics hand a callback to the implementation and reply when it
 * fires. The other eight handlers reply before returning. Every reply is a map with "result" or
 * "error", and only Exception is caught. Passing a null api removes every handler, which detaches
 * the implementation from the messenger.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/** Setup messaging for a `ZGLedWifiMusicApi` implementation. */
public final class ZGMusicApiSetup {
  /** Sets up an instance of `ZGLedWifiMusicApi` to handle messages from the `binaryMessenger`. */
  public static void setUpMusicApi(
      BinaryMessenger binaryMessenger, ZGMusicMessages.ZGLedWifiMusicApi api) {
    // Each channel name must match the sender's name exactly, or its messages are never delivered
    // here.
    BasicMessageChannel<Object> setDataSourceChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.setDataSource",
            new StandardMessageCodec());
    if (api != null) {
      setDataSourceChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // A payload that is not a HashMap throws ClassCastException here, and the catch
              // block below turns it into an error reply.
              HashMap dataSourceArg = (HashMap) message;
              // The reply happens inside the callback, so the Dart call stays pending until the
              // implementation invokes it, possibly long after this handler returns.
              api.setDataSource((ZGMusicMessages.ZGMediaDataSource.fromMap((HashMap) dataSourceArg)), result -> {
                wrapped.put("result", result.toMap());
                reply.reply(wrapped);
              });
            } catch (Exception exception) {
              // This path replies only when the conversion or setDataSource throws before the
              // callback is invoked.
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
              reply.reply(wrapped);
            }
          });
    } else {
      setDataSourceChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> pauseChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMusicApi.pause", new StandardMessageCodec());
    if (api != null) {
      pauseChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // pause takes no arguments, so the message payload is ignored.
              api.pause();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      pauseChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> playChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMusicApi.play", new StandardMessageCodec());
    if (api != null) {
      playChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // As with pause, success is reported as a "result" entry with a null value.
              api.play();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      playChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> getCurrentPositionChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.getCurrentPosition",
            new StandardMessageCodec());
    if (api != null) {
      getCurrentPositionChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The position comes back synchronously and is serialized with toMap. A null return
              // throws NullPointerException, which is reported as an error.
              wrapped.put("result", api.getCurrentPosition().toMap());
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      getCurrentPositionChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> seekToChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMusicApi.seekTo", new StandardMessageCodec());
    if (api != null) {
      seekToChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The position arrives as a map and is rebuilt with ZGMusicPosition.fromMap before
              // seeking, so a bad map fails inside the try.
              HashMap positionArg = (HashMap) message;
              api.seekTo((ZGMusicMessages.ZGMusicPosition.fromMap((HashMap) positionArg)));
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      seekToChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> registerPositionListenerChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.registerPositionListener",
            new StandardMessageCodec());
    if (api != null) {
      registerPositionListenerChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The reply only acknowledges the registration and carries no position data.
              api.registerPositionListener();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      registerPositionListenerChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> registerVisualizerListenerChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.registerVisualizerListener",
            new StandardMessageCodec());
    if (api != null) {
      registerVisualizerListenerChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // Like the position listener, this call only acknowledges the registration, with a
              // null result.
              api.registerVisualizerListener();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      registerVisualizerListenerChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> registerOnCompletionListenerChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.registerOnCompletionListener",
            new StandardMessageCodec());
    if (api != null) {
      registerOnCompletionListenerChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The completion listener is registered the same way, and the reply is empty on
              // success.
              api.registerOnCompletionListener();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      registerOnCompletionListenerChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> getMusicsChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMusicApi.getMusics",
            new StandardMessageCodec());
    if (api != null) {
      getMusicsChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The music list is delivered asynchronously, and the reply is sent from the
              // callback after toMap converts the result.
              api.getMusics(result -> {
                wrapped.put("result", result.toMap());
                reply.reply(wrapped);
              });
            } catch (Exception exception) {
              // This branch replies only if getMusics throws before it calls back.
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
              reply.reply(wrapped);
            }
          });
    } else {
      getMusicsChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> releaseChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMusicApi.release", new StandardMessageCodec());
    if (api != null) {
      releaseChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // release is a synchronous call, and its reply carries no value.
              api.release();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMusicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      // This is the last handler cleared when the api is null, leaving none of the ten channels
      // registered.
      releaseChannel.setMessageHandler(null);
    }
  }
}
