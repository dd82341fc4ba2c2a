package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;

/** Generated class from Pigeon that represents data sent in messages of the microphone page. */
public class ZGMicMessages {

  /**
   * Builds the "error" entry of a reply: "message" is toString(), "code" the simple class name,
   * "details" always null.
   */
  static HashMap<String, Object> wrapError(Exception exception) {
    HashMap<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  /** The sensitivity the user set; 90 leaves the level as measured. */
  public static class ZGSensitivityRate {
    private Long value;

    public Long getValue() {
      return value;
    }

    public void setValue(Long setterArg) {
      this.value = setterArg;
    }

    /** StandardMessageCodec gives Integer or Long, by size; both are widened to Long. */
    static ZGSensitivityRate fromMap(HashMap map) {
      ZGSensitivityRate fromMapResult = new ZGSensitivityRate();
      Object value = map.get("value");
      fromMapResult.value = value == null ? null : ((Number) value).longValue();
      return fromMapResult;
    }
  }

  /** One microphone frame: the samples as bytes (fft) and the level 0..100 (light). */
  public static class ZGMicData {
    private byte[] fft;

    public byte[] getFft() {
      return fft;
    }

    public void setFft(byte[] setterArg) {
      this.fft = setterArg;
    }

    private Long light;

    public Long getLight() {
      return light;
    }

    public void setLight(Long setterArg) {
      this.light = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("fft", fft);
      toMapResult.put("light", light);
      return toMapResult;
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface ZGLedWifiMicApi {
    void start();

    void stop();

    void setSensitivityRate(ZGSensitivityRate rate);
  }

  /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
  public static class ZGWifiFlutterMicApi {
    private final BinaryMessenger binaryMessenger;

    public ZGWifiFlutterMicApi(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    public interface Reply<T> {
      void reply(T reply);
    }

    /** The callback always receives null, whatever Dart replies. */
    public void onMicDataUpdate(ZGMicData dataArg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ZGWifiFlutterMicApi.onMicDataUpdate", new StandardMessageCodec());
      channel.send(dataArg.toMap(), channelReply -> callback.reply(null));
    }
  }
}
