/*
 * Registers the two Flutter-to-native OTA channels on the messenger, or clears them when api is
 * null. The getAppConfig handler ignores its message and replies with the config map. The
 * popToNativeWithResult handler decodes its message into an OtaResultMessage and replies with a
 * null result. In both handlers, a thrown Exception becomes an "error" entry in place of "result".
 */
package com.welrerio.wifi.flutter.plugin.ota.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

public final class RemoteOtaApiSetup {
  public static void setup(BinaryMessenger binaryMessenger, final RemoteOtaMessages.RemoteOtaApi api) {
    {
      BasicMessageChannel channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.RemoteOtaApi.getAppConfig" + "", new StandardMessageCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              HashMap wrapped = new HashMap<>();
              try {
                wrapped.put("result", api.getAppConfig().toMap());
              } catch (Exception exception) {
                wrapped.put("error", RemoteOtaMessages.wrapError(exception));
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
    {
      BasicMessageChannel channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.RemoteOtaApi.popToNativeWithResult" + "", new StandardMessageCodec());
      if (api != null) {
        channel.setMessageHandler(
            (message, reply) -> {
              HashMap wrapped = new HashMap<>();
              try {
                // A null or non-map message throws inside the try, so it comes back as an error
                // reply and never reaches the api.
                api.popToNativeWithResult(RemoteOtaMessages.OtaResultMessage.fromMap((HashMap)message));
                // The key is still put with a null value, so the reply marks success for this void
                // call.
                wrapped.put("result", null);
              } catch (Exception exception) {
                wrapped.put("error", RemoteOtaMessages.wrapError(exception));
              }
              reply.reply(wrapped);
            });
      } else {
        channel.setMessageHandler(null);
      }
    }
  }
}
