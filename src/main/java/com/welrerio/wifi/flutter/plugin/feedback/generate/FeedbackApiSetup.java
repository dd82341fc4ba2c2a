/*
 * Binds two Flutter message channels, one per FeedbackApi query, to the given messenger. Each
 * handler ignores the incoming message, calls the matching api method, and answers with one map
 * holding either its result map or a wrapped error. Passing a null api clears both handlers, so
 * the same call both registers and unregisters them.
 */
package com.welrerio.wifi.flutter.plugin.feedback.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/** Registers the FeedbackApi message handlers on the given BinaryMessenger; a null api removes them.*/
public final class FeedbackApiSetup {
  public static void setup(BinaryMessenger binaryMessenger, final FeedbackMessages.FeedbackApi api) {
    {
      BasicMessageChannel channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FeedbackApi.getFeedbackInfo", new StandardMessageCodec());
      // The handler closes over this api object, so it serves every later message until setup runs
      // again with null.
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              HashMap wrapped = new HashMap<>();
              try {
                // The map gets "result" only if both getFeedbackInfo and toMap return without
                // throwing; otherwise the catch adds "error" instead, so the reply never holds
                // both keys.
                wrapped.put("result", api.getFeedbackInfo().toMap());
              } catch (Exception exception) {
                wrapped.put("error", FeedbackMessages.wrapError(exception));
              }
              // The reply is sent whether the call succeeded or threw an Exception, so the Dart
              // caller is not left waiting in either case.
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageChannel channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FeedbackApi.getUserInfo", new StandardMessageCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              HashMap wrapped = new HashMap<>();
              try {
                wrapped.put("result", api.getUserInfo().toMap());
              } catch (Exception exception) {
                wrapped.put("error", FeedbackMessages.wrapError(exception));
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
}
