package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages about the permissions the BLE
 * app needs and the devices and groups it controls. The map keys are the Dart field names.
 */
public class BleAppConfigMessages {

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
     * permission is bluetooth, locationPermission or locationServer; isGrant whether it is
     * available. It is also sent as JSON inside AppDependenciesPermissionList.
     */
    public static class AppDependenciesPermission {
        private String permission;

        public String getPermission() {
            return permission;
        }

        public void setPermission(String setterArg) {
            this.permission = setterArg;
        }

        private Boolean isGrant;

        public Boolean getIsGrant() {
            return isGrant;
        }

        public void setIsGrant(Boolean setterArg) {
            this.isGrant = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("permission", permission);
            toMapResult.put("isGrant", isGrant);
            return toMapResult;
        }

        static AppDependenciesPermission fromMap(Map<Object, Object> map) {
            AppDependenciesPermission fromMapResult = new AppDependenciesPermission();
            fromMapResult.permission = (String) map.get("permission");
            fromMapResult.isGrant = (Boolean) map.get("isGrant");
            return fromMapResult;
        }
    }

    public static class AppDependenciesPermissionList {
        private List<String> jsons;

        public List<String> getJsons() {
            return jsons;
        }

        public void setJsons(List<String> setterArg) {
            this.jsons = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("jsons", jsons);
            return toMapResult;
        }
    }

    /**
     * withAction tells how far the BLE work stops: the handlers only, or the whole board.
     */
    public static class StopHandlerParams {
        private String withAction;

        public String getWithAction() {
            return withAction;
        }

        public void setWithAction(String setterArg) {
            this.withAction = setterArg;
        }

        static StopHandlerParams fromMap(Map<Object, Object> map) {
            StopHandlerParams fromMapResult = new StopHandlerParams();
            fromMapResult.withAction = (String) map.get("withAction");
            return fromMapResult;
        }
    }

    /**
     * The app's BLE devices and groups as one JSON document.
     */
    public static class BleDevicesAndGroupsJson {
        private String json;

        public String getJson() {
            return json;
        }

        public void setJson(String setterArg) {
            this.json = setterArg;
        }

        static BleDevicesAndGroupsJson fromMap(Map<Object, Object> map) {
            BleDevicesAndGroupsJson fromMapResult = new BleDevicesAndGroupsJson();
            fromMapResult.json = (String) map.get("json");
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
    public interface ConfigPlugin {
        void getDependenciesPermissions(Result<AppDependenciesPermissionList> result);

        void requestPermission(AppDependenciesPermission permission, Result<Void> result);

        void startHandler();

        void stopHandler(StopHandlerParams params);

        void syncDevicesAndGroups(BleDevicesAndGroupsJson json, Result<Void> result);
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class PermissionStateNotify {
        private final BinaryMessenger binaryMessenger;

        public PermissionStateNotify(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * The callback always receives null, whatever Dart replies.
         */
        public void onPermissionStateChange(AppDependenciesPermission permissionArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.PermissionStateNotify.onPermissionStateChange", new StandardMessageCodec());
            channel.send(permissionArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
