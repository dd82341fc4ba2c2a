package com.welrerio.wifi.flutter.plugin.control_pages.generate;

import java.util.HashMap;
import java.util.Map;

/** Generated class from Pigeon that represents data sent in messages. */
public class Messages {

  /**
   * Builds the "error" entry of a reply: "message" is toString(), "code" the simple class name,
   * "details" always null.
   */
  static Map<String, Object> wrapError(Throwable exception) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  /** A native page Flutter asks to open: action names the page, data is its JSON arguments. */
  public static class PlatformPageMessage {
    private String action;

    public String getAction() {
      return action;
    }

    public void setAction(String setterArg) {
      this.action = setterArg;
    }

    private String data;

    public String getData() {
      return data;
    }

    public void setData(String setterArg) {
      this.data = setterArg;
    }

    /** Missing keys leave the field null. A value that is not a String throws ClassCastException. */
    static PlatformPageMessage fromMap(Map<String, Object> map) {
      PlatformPageMessage fromMapResult = new PlatformPageMessage();
      fromMapResult.action = (String) map.get("action");
      fromMapResult.data = (String) map.get("data");
      return fromMapResult;
    }
  }

  /** What a Flutter page hands back to the native page that opened it. */
  public static class ResultMessage {
    private String content;

    public String getContent() {
      return content;
    }

    public void setContent(String setterArg) {
      this.content = setterArg;
    }

    static ResultMessage fromMap(Map<String, Object> map) {
      ResultMessage fromMapResult = new ResultMessage();
      fromMapResult.content = (String) map.get("content");
      return fromMapResult;
    }
  }

  /** The reply to jumpPlatformPage: code 0 for success, -1 for failure. */
  public static class AsyncResult {
    private Long code;

    public Long getCode() {
      return code;
    }

    public void setCode(Long setterArg) {
      this.code = setterArg;
    }

    private String message;

    public String getMessage() {
      return message;
    }

    public void setMessage(String setterArg) {
      this.message = setterArg;
    }

    private String content;

    public String getContent() {
      return content;
    }

    public void setContent(String setterArg) {
      this.content = setterArg;
    }

    /** The map keys must match the Dart field names. Unset fields are sent as null values. */
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("code", code);
      toMapResult.put("message", message);
      toMapResult.put("content", content);
      return toMapResult;
    }
  }

  /** The signed-in user and the app, as the Flutter pages need them for the cloud server. */
  public static class UserInfo {
    private String userId;

    public String getUserId() {
      return userId;
    }

    public void setUserId(String setterArg) {
      this.userId = setterArg;
    }

    private String cliendId;

    public String getCliendId() {
      return cliendId;
    }

    public void setCliendId(String setterArg) {
      this.cliendId = setterArg;
    }

    private String token;

    public String getToken() {
      return token;
    }

    public void setToken(String setterArg) {
      this.token = setterArg;
    }

    private String appName;

    public String getAppName() {
      return appName;
    }

    public void setAppName(String setterArg) {
      this.appName = setterArg;
    }

    private String appKey;

    public String getAppKey() {
      return appKey;
    }

    public void setAppKey(String setterArg) {
      this.appKey = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("userId", userId);
      toMapResult.put("cliendId", cliendId);
      toMapResult.put("token", token);
      toMapResult.put("appName", appName);
      toMapResult.put("appKey", appKey);
      return toMapResult;
    }
  }

  /**
   * One device as the control pages see it. connectionStatus is a ConnectionStatus value.
   */
  public static class DeviceInfoBase {
    private Long connectionStatus;

    public Long getConnectionStatus() {
      return connectionStatus;
    }

    public void setConnectionStatus(Long setterArg) {
      this.connectionStatus = setterArg;
    }

    private Long deviceType;

    public Long getDeviceType() {
      return deviceType;
    }

    public void setDeviceType(Long setterArg) {
      this.deviceType = setterArg;
    }

    private String macAddress;

    public String getMacAddress() {
      return macAddress;
    }

    public void setMacAddress(String setterArg) {
      this.macAddress = setterArg;
    }

    private DeviceState deviceState;

    public DeviceState getDeviceState() {
      return deviceState;
    }

    public void setDeviceState(DeviceState setterArg) {
      this.deviceState = setterArg;
    }
  }

  /** The values of a device's state reply, each 0..255. */
  public static class DeviceState {
    private Boolean isOpen;

    public Boolean getIsOpen() {
      return isOpen;
    }

    public void setIsOpen(Boolean setterArg) {
      this.isOpen = setterArg;
    }

    private Long value1;

    public Long getValue1() {
      return value1;
    }

    public void setValue1(Long setterArg) {
      this.value1 = setterArg;
    }

    private Long value2;

    public Long getValue2() {
      return value2;
    }

    public void setValue2(Long setterArg) {
      this.value2 = setterArg;
    }

    private Long value3;

    public Long getValue3() {
      return value3;
    }

    public void setValue3(Long setterArg) {
      this.value3 = setterArg;
    }

    private Long value4;

    public Long getValue4() {
      return value4;
    }

    public void setValue4(Long setterArg) {
      this.value4 = setterArg;
    }

    private Long value5;

    public Long getValue5() {
      return value5;
    }

    public void setValue5(Long setterArg) {
      this.value5 = setterArg;
    }

    private Long value6;

    public Long getValue6() {
      return value6;
    }

    public void setValue6(Long setterArg) {
      this.value6 = setterArg;
    }

    private Long value7;

    public Long getValue7() {
      return value7;
    }

    public void setValue7(Long setterArg) {
      this.value7 = setterArg;
    }

    private Long valueKeep1;

    public Long getValueKeep1() {
      return valueKeep1;
    }

    public void setValueKeep1(Long setterArg) {
      this.valueKeep1 = setterArg;
    }

    private Long valueKeep2;

    public Long getValueKeep2() {
      return valueKeep2;
    }

    public void setValueKeep2(Long setterArg) {
      this.valueKeep2 = setterArg;
    }
  }

  /** Callback for an asynchronous answer. It must be called once, or the Dart call never completes. */
  public interface Result<T> {
    void success(T result);
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface LedWifiAppApi {
    /** Opens the native page named by the message. */
    void jumpPlatformPage(PlatformPageMessage page, Result<AsyncResult> result);

    UserInfo getUserInfo();

    /** A Flutter page closes and hands its result to the native side. */
    void popToNativeWithResult(ResultMessage result);
  }
}
