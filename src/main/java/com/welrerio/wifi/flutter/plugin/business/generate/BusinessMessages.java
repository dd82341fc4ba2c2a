package com.welrerio.wifi.flutter.plugin.business.generate;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages of the market and order
 * pages. The map keys are the Dart field names.
 */
public class BusinessMessages {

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

    /**
     * The signed-in user and the app, as the market pages need them for the cloud server.
     */
    public static class BusinessUserInfo {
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

    /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
    public interface BusinessApi {
        BusinessUserInfo getUserInfo();
    }
}
