/*
 * Defines the data types sent over the OTA channels and converts them to and from the HashMap form
 * that StandardMessageCodec carries. Each message class pairs toMap with a package-private fromMap
 * that uses the same keys, so setup code in this package can decode incoming maps and encode
 * replies. FlutterRemoteOtaApi covers the native-to-Flutter direction: it sends a RemoteOtaMessage
 * map and tells its caller when Flutter has answered. RemoteOtaApi is the interface that native
 * code implements to answer calls from Flutter.
 */
package com.welrerio.wifi.flutter.plugin.ota.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/** Generated class from Pigeon that represents data sent in messages. */
public class RemoteOtaMessages {



  /**
   * Builds the error entry sent back to Flutter. "message" is the exception's toString, "code" is
   * its simple class name, and "details" is always null. For example, new
   * IllegalStateException("x") gives code "IllegalStateException" and message
   * "java.lang.IllegalStateException: x".
   */
  static HashMap wrapError(Exception exception) {
    HashMap errorMap = new HashMap();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  public static class AppConfigMessage {
    private String baseUrl;

    public String getBaseUrl() {
      return baseUrl;
    }

    public void setBaseUrl(String setterArg) {
      this.baseUrl = setterArg;
    }

    private String appKey;

    public String getAppKey() {
      return appKey;
    }

    public void setAppKey(String setterArg) {
      this.appKey = setterArg;
    }

    private String token;

    public String getToken() {
      return token;
    }

    public void setToken(String setterArg) {
      this.token = setterArg;
    }


    /**
     * Each key must match the one read in fromMap. A null field is written as a null value, not
     * left out of the map.
     */
    HashMap toMap() {
      HashMap toMapResult = new HashMap();
      toMapResult.put("baseUrl", baseUrl);
      toMapResult.put("appKey", appKey);
      toMapResult.put("token", token);
      return toMapResult;
    }

    /**
     * A missing key leaves its field null, while a value that is not a String throws
     * ClassCastException.
     */
    static AppConfigMessage fromMap(HashMap map) {
      AppConfigMessage fromMapResult = new AppConfigMessage();
      fromMapResult.baseUrl = (String) map.get("baseUrl");
      fromMapResult.appKey = (String) map.get("appKey");
      fromMapResult.token = (String) map.get("token");
      return fromMapResult;
    }
  }

  public static class RemoteOtaMessage {
    private String body;

    public String getBody() {
      return body;
    }

    public void setBody(String setterArg) {
      this.body = setterArg;
    }


    HashMap toMap() {
      HashMap toMapResult = new HashMap();
      toMapResult.put("body", body);
      return toMapResult;
    }

    static RemoteOtaMessage fromMap(HashMap map) {
      RemoteOtaMessage fromMapResult = new RemoteOtaMessage();
      fromMapResult.body = (String) map.get("body");
      return fromMapResult;
    }
  }

  public static class OtaResultMessage {
    private String data;

    public String getData() {
      return data;
    }

    public void setData(String setterArg) {
      this.data = setterArg;
    }


    HashMap toMap() {
      HashMap toMapResult = new HashMap();
      toMapResult.put("data", data);
      return toMapResult;
    }

    static OtaResultMessage fromMap(HashMap map) {
      OtaResultMessage fromMapResult = new OtaResultMessage();
      fromMapResult.data = (String) map.get("data");
      return fromMapResult;
    }
  }


  /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
  public static class FlutterRemoteOtaApi {
    private final io.flutter.plugin.common.BinaryMessenger binaryMessenger;
    public FlutterRemoteOtaApi(io.flutter.plugin.common.BinaryMessenger argBinaryMessenger){
      this.binaryMessenger = argBinaryMessenger;
    }
    public interface Reply<T> {
      void reply(T reply);
    }
    /** MQTT 数据返回到flutter回调 */
    public void onMQTTDataUpdate(RemoteOtaMessages.RemoteOtaMessage messageArg, Reply<Void> callback) {
      // Each call builds a new channel on this fixed name; the handler that receives the message
      // is registered on the Flutter side.
      BasicMessageChannel channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.FlutterRemoteOtaApi.onMQTTDataUpdate", new StandardMessageCodec());
      channel.send(
          messageArg.toMap(),
          channelReply -> {
            // Whatever Flutter replies is discarded; the callback always gets null and only
            // signals that a reply arrived.
            callback.reply(null);
          });
    }
  }


  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface RemoteOtaApi {
    /** 返回App配置信息 */
    AppConfigMessage getAppConfig();

    /** ota的结果返回到原生页面 */
    void popToNativeWithResult(OtaResultMessage message);
  }
}
