/*
 * Registers Flutter message handlers that forward three named channel calls into a LedWifiAppApi
 * implementation, all using the standard message codec. Each reply is a map with either a "result"
 * entry or an "error" entry built by Messages.wrapError. jumpPlatformPage replies later through a
 * callback, while getUserInfo and popToNativeWithResult reply before their handler returns.
 * Calling the setup again with a null api removes all three handlers.
 */
package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

/** Setup messaging for a `LedWifiAppApi` implementation. */
public final class LedWifiAppApiSetup {
  /** Sets up an instance of `LedWifiAppApi` to handle messages from the `binaryMessenger`. */
  public static void setUpAppApi(BinaryMessenger binaryMessenger, Messages.LedWifiAppApi api) {
    // The messenger routes an incoming message to this handler only when it arrives under exactly
    // this channel name.
    BasicMessageChannel<Object> jumpPlatformPageChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.LedWifiAppApi.jumpPlatformPage",
            new StandardMessageCodec());
    if (api != null) {
      jumpPlatformPageChannel.setMessageHandler(
          (message, reply) -> {
            // The callback sends the reply when the implementation delivers a page result, which
            // may be after this handler returns. The catch block replies only if the cast, the
            // conversion or the call throws first.
            Map<String, Map> wrapped = new HashMap<>();
            try {
              // A payload that is not a map fails this cast with ClassCastException, which is
              // caught below and sent back as an error.
              @SuppressWarnings("ConstantConditions")
              Map<String, Object> pageDataArg = (Map<String, Object>) message;
              api.jumpPlatformPage(
                  (Messages.PlatformPageMessage.fromMap((Map<String, Object>) pageDataArg)),
                  result -> {
                    // The result is converted with toMap so that the codec only has to encode maps
                    // of standard types.
                    wrapped.put("result", result.toMap());
                    reply.reply(wrapped);
                  });
            } catch (Error | RuntimeException exception) {
              wrapped.put("error", Messages.wrapError(exception));
              reply.reply(wrapped);
            }
          });
    } else {
      // A null handler unregisters the channel, so later messages on it get no handler.
      jumpPlatformPageChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> getUserInfoChannel =
        new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.LedWifiAppApi.getUserInfo", new StandardMessageCodec());
    if (api != null) {
      getUserInfoChannel.setMessageHandler(
          (message, reply) -> {
            Map<String, Map> wrapped = new HashMap<>();
            try {
              // A synchronous call. If it returns null, toMap throws NullPointerException, and
              // that exception is reported as an error.
              wrapped.put("result", api.getUserInfo().toMap());
            } catch (Error | RuntimeException exception) {
              wrapped.put("error", Messages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      getUserInfoChannel.setMessageHandler(null);
    }
    BasicMessageChannel<Object> popToNativeWithResultChannel =
        new BasicMessageChannel<>(
            binaryMessenger,
            "dev.flutter.pigeon.LedWifiAppApi.popToNativeWithResult",
            new StandardMessageCodec());
    if (api != null) {
      popToNativeWithResultChannel.setMessageHandler(
          (message, reply) -> {
            Map<String, Map> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              Map<String, Object> resultArg = (Map<String, Object>) message;
              api.popToNativeWithResult(
                  (Messages.ResultMessage.fromMap((Map<String, Object>) resultArg)));
              // A "result" key with a null value tells the caller that the call succeeded with no
              // return value.
              wrapped.put("result", null);
            } catch (Error | RuntimeException exception) {
              wrapped.put("error", Messages.wrapError(exception));
            }
            reply.reply(wrapped);
          });
    } else {
      popToNativeWithResultChannel.setMessageHandler(null);
    }
  }
}
