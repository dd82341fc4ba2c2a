package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;

/** Generated class from Pigeon that represents data sent in messages of the music page. */
public class ZGMusicMessages {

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

  /**
   * StandardMessageCodec decodes numbers that fit 32 bits as Integer and larger ones as Long, so
   * both are widened to Long. A missing key stays null.
   */
  static Long toLong(Object number) {
    return number == null ? null : ((Number) number).longValue();
  }

  /** url is a file path, a content: URI or a web address. */
  public static class ZGMediaDataSource {
    private String url;

    public String getUrl() {
      return url;
    }

    public void setUrl(String setterArg) {
      this.url = setterArg;
    }

    static ZGMediaDataSource fromMap(HashMap map) {
      ZGMediaDataSource fromMapResult = new ZGMediaDataSource();
      fromMapResult.url = (String) map.get("url");
      return fromMapResult;
    }
  }

  public static class ZGSetDataResult {
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
      return isSuccess;
    }

    public void setIsSuccess(Boolean setterArg) {
      this.isSuccess = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("isSuccess", isSuccess);
      return toMapResult;
    }
  }

  /** position and duration in milliseconds. */
  public static class ZGMusicPosition {
    private Long position;

    public Long getPosition() {
      return position;
    }

    public void setPosition(Long setterArg) {
      this.position = setterArg;
    }

    private Long duration;

    public Long getDuration() {
      return duration;
    }

    public void setDuration(Long setterArg) {
      this.duration = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("position", position);
      toMapResult.put("duration", duration);
      return toMapResult;
    }

    static ZGMusicPosition fromMap(HashMap map) {
      ZGMusicPosition fromMapResult = new ZGMusicPosition();
      fromMapResult.position = toLong(map.get("position"));
      fromMapResult.duration = toLong(map.get("duration"));
      return fromMapResult;
    }
  }

  /** The level of the waveform, 0..100. */
  public static class ZGVisualizerValue {
    private Long value;

    public Long getValue() {
      return value;
    }

    public void setValue(Long setterArg) {
      this.value = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("value", value);
      return toMapResult;
    }
  }

  /** The device's tracks, each a JSON string of singer, url, name and duration. */
  public static class ZGPlatformMusicsResponse {
    private List<String> musicsJson;

    public List<String> getMusicsJson() {
      return musicsJson;
    }

    public void setMusicsJson(List<String> setterArg) {
      this.musicsJson = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("musicsJson", musicsJson);
      return toMapResult;
    }
  }

  /** The url of the track that played to its end. */
  public static class ZGCompletionData {
    private String url;

    public String getUrl() {
      return url;
    }

    public void setUrl(String setterArg) {
      this.url = setterArg;
    }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("url", url);
      return toMapResult;
    }
  }

  /** Callback for an asynchronous answer. It must be called once, or the Dart call never completes. */
  public interface Result<T> {
    void success(T result);
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface ZGLedWifiMusicApi {
    void setDataSource(ZGMediaDataSource dataSource, Result<ZGSetDataResult> result);

    void pause();

    void play();

    ZGMusicPosition getCurrentPosition();

    void seekTo(ZGMusicPosition position);

    void registerPositionListener();

    void registerVisualizerListener();

    void registerOnCompletionListener();

    void getMusics(Result<ZGPlatformMusicsResponse> result);

    void release();
  }

  /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
  public static class ZGWifiFlutterMusicApi {
    private final BinaryMessenger binaryMessenger;

    public ZGWifiFlutterMusicApi(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    public interface Reply<T> {
      void reply(T reply);
    }

    public void onMusicPositionUpdate(ZGMusicPosition positionArg, Reply<Void> callback) {
      send("dev.flutter.pigeon.ZGWifiFlutterMusicApi.onMusicPositionUpdate", positionArg.toMap(), callback);
    }

    public void onVisualizerChange(ZGVisualizerValue valueArg, Reply<Void> callback) {
      send("dev.flutter.pigeon.ZGWifiFlutterMusicApi.onVisualizerChange", valueArg.toMap(), callback);
    }

    public void onCompletion(ZGCompletionData dataArg, Reply<Void> callback) {
      send("dev.flutter.pigeon.ZGWifiFlutterMusicApi.onCompletion", dataArg.toMap(), callback);
    }

    /** The callback always receives null, whatever Dart replies. */
    private void send(String channelName, HashMap<String, Object> message, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
      channel.send(message, channelReply -> callback.reply(null));
    }
  }
}
