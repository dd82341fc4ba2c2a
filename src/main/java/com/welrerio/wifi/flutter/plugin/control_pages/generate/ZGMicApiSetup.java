/*
 * Connects three channels, start, stop and setSensitivityRate, to a ZGLedWifiMicApi
 * implementation. Every handler calls the implementation synchronously and replies once with a map
 * that holds "result" or "error". Only Exception is caught, so an Error thrown by the
 * implementation is not turned into an error reply. A null api clears all three handlers.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/** Setup messaging for a `ZGLedWifiMicApi` implementation. */
public final class ZGMicApiSetup {
  /** Sets up an instance of `ZGLedWifiMicApi` to handle messages from the `binaryMessenger`. */
  public static void setUpMicApi(BinaryMessenger binaryMessenger, ZGMicMessages.ZGLedWifiMicApi api) {
    BasicMessageChannel<Object> startChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMicApi.start", new StandardMessageCodec());
    if (api != null) {
      startChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The incoming message is ignored because start takes no arguments, and success is
              // reported as a null result.
              api.start();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      startChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> stopChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.ZGLedWifiMicApi.stop", new StandardMessageCodec());
    if (api != null) {
      stopChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              api.stop();
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      // Removing the handler here keeps a stale implementation from receiving stop calls.
      stopChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> setSensitivityRateChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.ZGLedWifiMicApi.setSensitivityRate",
            new StandardMessageCodec());
    if (api != null) {
      setSensitivityRateChannel.setMessageHandler(
          (message, reply) -> {
            HashMap<String, HashMap> wrapped = new HashMap<>();
            try {
              // The standard codec decodes maps as HashMap, so a map payload passes this cast. Any
              // other payload throws ClassCastException, which the catch block reports as an
              // error.
              HashMap inputArg = (HashMap) message;
              // fromMap builds the sensitivity value before the call, so a malformed map fails
              // inside the try and produces an error reply.
              api.setSensitivityRate((ZGMicMessages.ZGSensitivityRate.fromMap((HashMap) inputArg)));
              wrapped.put("result", null);
            } catch (Exception exception) {
              wrapped.put("error", ZGMicMessages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      // With a null api, this handler is cleared like the other two, so the three channels always
      // change together.
      setSensitivityRateChannel.setMessageHandler(null);
    }
  }
}
