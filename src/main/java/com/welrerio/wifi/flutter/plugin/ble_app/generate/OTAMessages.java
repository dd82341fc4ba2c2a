package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages of the BLE firmware update.
 * The map keys are the Dart field names.
 */
public class OTAMessages {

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
     * The devices that have an update, each as a JSON string of mac, filePath, oldFirVer and
     * newFirVer.
     */
    public static class GetOTADeviceResult {
        private List<String> devices;

        public List<String> getDevices() {
            return devices;
        }

        public void setDevices(List<String> setterArg) {
            this.devices = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devices", devices);
            return toMapResult;
        }
    }

    /**
     * OTAFilePath is the asset path that getEnableOTADevices offered for the device.
     */
    public static class OTAParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        private String OTAFilePath;

        public String getOTAFilePath() {
            return OTAFilePath;
        }

        public void setOTAFilePath(String setterArg) {
            this.OTAFilePath = setterArg;
        }

        static OTAParams fromMap(Map<Object, Object> map) {
            OTAParams fromMapResult = new OTAParams();
            fromMapResult.mac = (String) map.get("mac");
            fromMapResult.OTAFilePath = (String) map.get("OTAFilePath");
            return fromMapResult;
        }
    }

    /**
     * progress is the percentage sent; msg the reason of a failure.
     */
    public static class OTACallbackParams {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        private Long progress;

        public Long getProgress() {
            return progress;
        }

        public void setProgress(Long setterArg) {
            this.progress = setterArg;
        }

        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("mac", mac);
            toMapResult.put("progress", progress);
            toMapResult.put("msg", msg);
            return toMapResult;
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
    public interface OTAPlugin {
        void getEnableOTADevices(Result<GetOTADeviceResult> result);

        void startOTA(OTAParams params);
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class OTACallback {
        private final BinaryMessenger binaryMessenger;

        public OTACallback(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        public void onProgress(OTACallbackParams paramsArg, Reply<Void> callback) {
            send("dev.flutter.pigeon.OTACallback.onProgress", paramsArg, callback);
        }

        public void onComplete(OTACallbackParams paramsArg, Reply<Void> callback) {
            send("dev.flutter.pigeon.OTACallback.onComplete", paramsArg, callback);
        }

        public void onFailed(OTACallbackParams paramsArg, Reply<Void> callback) {
            send("dev.flutter.pigeon.OTACallback.onFailed", paramsArg, callback);
        }

        /**
         * The callback always receives null, whatever Dart replies.
         */
        private void send(String channelName, OTACallbackParams paramsArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, channelName, new StandardMessageCodec());
            channel.send(paramsArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
