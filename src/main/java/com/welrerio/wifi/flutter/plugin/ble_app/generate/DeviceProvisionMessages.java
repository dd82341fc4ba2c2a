/*
 * Carries the scan and provisioning page's values between Java and Dart as Maps keyed by the Dart
 * field names, so StandardMessageCodec can encode them. Types that arrive from Dart are rebuilt
 * with fromMap, and types sent to Dart are flattened with toMap. DeviceProvisionPlugin is the
 * native handler for Dart's calls, and its Result callbacks let the answer come later.
 * ScanResultNotify works the other way round: it pushes scan lists and timeouts to Dart on fixed
 * channel names over the messenger it holds.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages of the BLE scan and Wi-Fi
 * provisioning page. The map keys are the Dart field names.
 */
public class DeviceProvisionMessages {

    /**
     * Builds the "error" entry of a reply: "message" is toString(), "code" the simple class name,
     * "details" always null.
     */
    static Map<String, Object> wrapError(Throwable exception) {
        // A HashMap is used because it accepts the null value for "details"; an immutable Map.of
        // would throw NullPointerException on it.
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * The codec decodes whole numbers as Integer when they fit in 32 bits and as Long otherwise,
     * so a direct (Long) cast could fail. Going through Number handles both cases: Integer 5000
     * becomes 5000L. Null stays null, and a non-numeric value throws ClassCastException.
     */
    static Long toLong(Object number) {
        return number == null ? null : ((Number) number).longValue();
    }

    /**
     * type is handed back unchanged in onTimeout; timeout is in milliseconds.
     */
    public static class ScanParam {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String setterArg) {
            this.type = setterArg;
        }

        private Long timeout;

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(Long setterArg) {
            this.timeout = setterArg;
        }

        /**
         * A missing key leaves its field null, and nothing is validated here, so callers must
         * handle a null type or timeout.
         */
        static ScanParam fromMap(Map<Object, Object> map) {
            ScanParam fromMapResult = new ScanParam();
            fromMapResult.type = (String) map.get("type");
            fromMapResult.timeout = toLong(map.get("timeout"));
            return fromMapResult;
        }
    }

    public static class ProvisionParam {
        private String deviceMac;

        public String getDeviceMac() {
            return deviceMac;
        }

        public void setDeviceMac(String setterArg) {
            this.deviceMac = setterArg;
        }

        /**
         * Holds the map object taken from the decoded message, not a copy. Its keys and values are
         * whatever Dart sent, and no types are checked.
         */
        private Map<Object, Object> provisionData;

        public Map<Object, Object> getProvisionData() {
            return provisionData;
        }

        public void setProvisionData(Map<Object, Object> setterArg) {
            this.provisionData = setterArg;
        }

        @SuppressWarnings("unchecked")
        static ProvisionParam fromMap(Map<Object, Object> map) {
            ProvisionParam fromMapResult = new ProvisionParam();
            fromMapResult.deviceMac = (String) map.get("deviceMac");
            // This unchecked cast only checks that the value is a Map, so a wrong entry type shows
            // up later, where the entries are read.
            fromMapResult.provisionData = (Map<Object, Object>) map.get("provisionData");
            return fromMapResult;
        }
    }

    /**
     * code 0 for success; msg carries the details or the failure.
     */
    public static class ProvisionDeviceResult {
        private Long code;

        public Long getCode() {
            return code;
        }

        public void setCode(Long setterArg) {
            this.code = setterArg;
        }

        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        /**
         * Null fields are sent as explicit null entries, so Dart receives a null code rather than
         * a missing key.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("code", code);
            toMapResult.put("msg", msg);
            return toMapResult;
        }
    }

    public static class GetSearchDeviceParam {
        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String setterArg) {
            this.mac = setterArg;
        }

        static GetSearchDeviceParam fromMap(Map<Object, Object> map) {
            GetSearchDeviceParam fromMapResult = new GetSearchDeviceParam();
            fromMapResult.mac = (String) map.get("mac");
            return fromMapResult;
        }
    }

    /**
     * A device found by a scan. detail holds the fields its advertisement carries. It is sent as
     * a map, and inside NativeSearchDevices as JSON.
     */
    public static class NativeSearchDevice {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String setterArg) {
            this.name = setterArg;
        }

        private String entityType;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String setterArg) {
            this.entityType = setterArg;
        }

        private String macAddress;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String setterArg) {
            this.macAddress = setterArg;
        }

        private Long firmwareVer;

        public Long getFirmwareVer() {
            return firmwareVer;
        }

        public void setFirmwareVer(Long setterArg) {
            this.firmwareVer = setterArg;
        }

        private Long productId;

        public Long getProductId() {
            return productId;
        }

        public void setProductId(Long setterArg) {
            this.productId = setterArg;
        }

        private Map<Object, Object> detail;

        public Map<Object, Object> getDetail() {
            return detail;
        }

        public void setDetail(Map<Object, Object> setterArg) {
            this.detail = setterArg;
        }

        /**
         * detail is put in as it is, so every value inside it must be a type StandardMessageCodec
         * can write. Otherwise encoding throws IllegalArgumentException when the map is sent.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("name", name);
            toMapResult.put("entityType", entityType);
            toMapResult.put("macAddress", macAddress);
            toMapResult.put("firmwareVer", firmwareVer);
            toMapResult.put("productId", productId);
            toMapResult.put("detail", detail);
            return toMapResult;
        }
    }

    /**
     * Every device found so far, each a NativeSearchDevice as a JSON string.
     */
    public static class NativeSearchDevices {
        /**
         * Each entry is a separately encoded JSON string, not a map, so Dart has to decode every
         * element itself.
         */
        private List<String> json;

        public List<String> getJson() {
            return json;
        }

        public void setJson(List<String> setterArg) {
            this.json = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("json", json);
            return toMapResult;
        }
    }

    public static class TimeoutParam {
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String setterArg) {
            this.type = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("type", type);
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
    public interface DeviceProvisionPlugin {
        /**
         * Gives no reply to Dart. In this file, the only way back to Dart is ScanResultNotify,
         * through scanResult and onTimeout.
         */
        void startScan(ScanParam param);

        void stopScan();

        /**
         * The implementation must call result.success exactly once, even on failure, by sending a
         * non-zero code. Otherwise the Dart future never completes.
         */
        void provisionDevice(ProvisionParam param, Result<ProvisionDeviceResult> result);

        void stopProvisionDevice();

        /**
         * The result may carry null if no device matches the mac, and Dart then receives a null
         * value.
         */
        void getSearchDeviceInfo(GetSearchDeviceParam param, Result<NativeSearchDevice> result);
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class ScanResultNotify {
        /**
         * The messenger is used on every send, and each send builds its own channel on it, so this
         * object keeps no other state.
         */
        private final BinaryMessenger binaryMessenger;

        public ScanResultNotify(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * The callback always receives null, whatever Dart replies.
         */
        public void scanResult(NativeSearchDevices devicesArg, Reply<Void> callback) {
            // The channel name must match the Dart side exactly, or the message finds no handler
            // and the reply lambda receives null.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ScanResultNotify.scanResult", new StandardMessageCodec());
            // The reply payload is discarded, so the callback can show only that the exchange
            // finished, not what Dart answered.
            channel.send(devicesArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Follows the same pattern as scanResult on its own channel name, and its callback also
         * always receives null.
         */
        public void onTimeout(TimeoutParam paramArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.ScanResultNotify.onTimeout", new StandardMessageCodec());
            // A null callback would throw NullPointerException only when the reply arrives, not
            // when the message is sent.
            channel.send(paramArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
