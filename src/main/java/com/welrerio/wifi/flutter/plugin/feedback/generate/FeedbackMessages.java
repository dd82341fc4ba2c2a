package com.welrerio.wifi.flutter.plugin.feedback.generate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Generated class from Pigeon that represents data sent in messages of the feedback pages. */
public class FeedbackMessages {

  /**
   * Builds the "error" entry of a reply: "message" is toString(), "code" the simple class name,
   * "details" always null.
   */
  static HashMap wrapError(Exception exception) {
    HashMap errorMap = new HashMap();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  /**
   * What a feedback report carries about the user, the phone's network and the devices.
   * allDevice holds one JSON string per device.
   */
  public static class FeedbackInfo {
    private String uid;

    public String getUid() {
      return uid;
    }

    public void setUid(String setterArg) {
      this.uid = setterArg;
    }

    private String emailAccount;

    public String getEmailAccount() {
      return emailAccount;
    }

    public void setEmailAccount(String setterArg) {
      this.emailAccount = setterArg;
    }

    private String currentSSID;

    public String getCurrentSSID() {
      return currentSSID;
    }

    public void setCurrentSSID(String setterArg) {
      this.currentSSID = setterArg;
    }

    private String logContent;

    public String getLogContent() {
      return logContent;
    }

    public void setLogContent(String setterArg) {
      this.logContent = setterArg;
    }

    private Map<String, String> attributes;

    public Map<String, String> getAttributes() {
      return attributes;
    }

    public void setAttributes(Map<String, String> setterArg) {
      this.attributes = setterArg;
    }

    private List<String> allDevice;

    public List<String> getAllDevice() {
      return allDevice;
    }

    public void setAllDevice(List<String> setterArg) {
      this.allDevice = setterArg;
    }

    /** The map keys must match the Dart field names. Unset fields are sent as null values. */
    HashMap toMap() {
      HashMap toMapResult = new HashMap();
      toMapResult.put("uid", uid);
      toMapResult.put("emailAccount", emailAccount);
      toMapResult.put("currentSSID", currentSSID);
      toMapResult.put("logContent", logContent);
      toMapResult.put("attributes", attributes);
      toMapResult.put("allDevice", allDevice);
      return toMapResult;
    }
  }

  /** The signed-in user and the app, as the feedback pages need them for the cloud server. */
  public static class FeedbackUserInfo {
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

    HashMap toMap() {
      HashMap toMapResult = new HashMap();
      toMapResult.put("userId", userId);
      toMapResult.put("cliendId", cliendId);
      toMapResult.put("token", token);
      toMapResult.put("appName", appName);
      toMapResult.put("appKey", appKey);
      return toMapResult;
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
  public interface FeedbackApi {
    FeedbackInfo getFeedbackInfo();

    FeedbackUserInfo getUserInfo();
  }
}
