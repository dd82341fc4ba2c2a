package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import java.util.HashMap;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages about connecting BLE devices.
 * The map keys are the Dart field names.
 */
public class AutoConnectMessages {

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

    public static class ConnectParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        static ConnectParams fromMap(Map<Object, Object> map) {
            ConnectParams fromMapResult = new ConnectParams();
            fromMapResult.mac = (String) map.get("mac");
            return fromMapResult;
        }
    }

    public static class ConnectResult {
        private Boolean success;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean setterArg) {
            this.success = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("success", success);
            return toMapResult;
        }
    }

    /**
     * mac is the device being connected, or null when no connect runs.
     */
    public static class ConnectInfo {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            return toMapResult;
        }
    }

    /**
     * The state Flutter last knew of a device (id), to show while it is not connected.
     */
    public static class AutoConnectCacheData {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

        private Long version;

        public Long getVersion() {
            return version;
        }

        public void setVersion(Long setterArg) {
            this.version = setterArg;
        }

        private String stateHex;

        public String getStateHex() {
            return stateHex;
        }

        public void setStateHex(String setterArg) {
            this.stateHex = setterArg;
        }

        static AutoConnectCacheData fromMap(Map<Object, Object> map) {
            AutoConnectCacheData fromMapResult = new AutoConnectCacheData();
            fromMapResult.id = (String) map.get("id");
            Object version = map.get("version");
            // StandardMessageCodec gives Integer or Long, by size; both are widened to Long.
            fromMapResult.version = version == null ? null : ((Number) version).longValue();
            fromMapResult.stateHex = (String) map.get("stateHex");
            return fromMapResult;
        }
    }

    public static class SetIsBackgroundConnectingParams {
        private Boolean isConnecting;

        public Boolean getIsConnecting() {
            return isConnecting;
        }

        public void setIsConnecting(Boolean setterArg) {
            this.isConnecting = setterArg;
        }

        static SetIsBackgroundConnectingParams fromMap(Map<Object, Object> map) {
            SetIsBackgroundConnectingParams fromMapResult = new SetIsBackgroundConnectingParams();
            fromMapResult.isConnecting = (Boolean) map.get("isConnecting");
            return fromMapResult;
        }
    }

    /**
     * Callback for an asynchronous answer. It must be called once, or the Dart call never
     * completes.
     */
    public interface Result<T> {
        void success(T result);
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
    public interface AutoConnectPlugin {
        void connect(ConnectParams params, Result<ConnectResult> result);

        void disconnect(ConnectParams params);

        void cancelConnect();

        void getCurrentConnectingInfo(Result<ConnectInfo> result);

        void setAutoConnectCacheData(AutoConnectCacheData data);

        void setIsBackgroundConnecting(SetIsBackgroundConnectingParams params);
    }
}
