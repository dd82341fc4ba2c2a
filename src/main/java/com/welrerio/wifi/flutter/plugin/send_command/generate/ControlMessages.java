/*
 * Defines the value types and interfaces for device-control traffic between Dart and native code
 * over StandardMessageCodec channels. Requests from Dart arrive as maps, which the static fromMap
 * methods turn into CommInfo, CommandList or the request beans; ControlMessagesSetup hands these
 * to a FlutterDeviceControlApi, whose Result callback returns a PushCommandResult,
 * DeviceAgreementBean or GroupAgreementBean that toMap flattens for the reply. In the other
 * direction, NativeDeviceControlCallbackApi sends state updates and command replies to Dart on
 * fixed channel names. Types that travel only one way have only fromMap or only toMap, and
 * failures become wrapError maps in the reply.
 */
package com.welrerio.wifi.flutter.plugin.send_command.generate;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated class from Pigeon that represents data sent in messages between the Flutter control
 * pages and the native command senders. The map keys are the Dart field names.
 */
public class ControlMessages {

    /**
     * Builds the "error" entry of a reply: "message" is toString(), "code" the simple class name,
     * "details" always null.
     */
    static Map<String, Object> wrapError(Throwable exception) {
        // Takes Throwable rather than Exception because the setup handlers also catch Error. For
        // an IllegalStateException with message "busy", the map holds message
        // "java.lang.IllegalStateException: busy" and code "IllegalStateException".
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        // The null is put explicitly, so the "details" key is present in the map Dart reads, with
        // a null value.
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * One command from Flutter. exeType is DEVICE or GROUP and controlId the device or group id.
     * cmd holds "hex" and the optional "responseCount", "cmdId", "resultId", "opcode" and
     * "waitGattResponse". communicationChannel is a CommunicationChannels name or null. The same
     * fields come as JSON inside a CommandList.
     */
    public static class CommInfo {
        private String controlId;

        public String getControlId() {
            return controlId;
        }

        public void setControlId(String setterArg) {
            this.controlId = setterArg;
        }

        private String exeType;

        public String getExeType() {
            return exeType;
        }

        public void setExeType(String setterArg) {
            this.exeType = setterArg;
        }

        /**
         * Keys are Object because StandardMessageCodec decodes Dart maps with untyped keys;
         * entries are still looked up with String keys such as "hex".
         */
        private Map<Object, Object> cmd;

        public Map<Object, Object> getCmd() {
            return cmd;
        }

        public void setCmd(Map<Object, Object> setterArg) {
            this.cmd = setterArg;
        }

        /**
         * Boxed, so it is null when Dart sends null or omits the key, and unboxing it without a
         * check would throw NullPointerException.
         */
        private Boolean isImmediately;

        public Boolean getIsImmediately() {
            return isImmediately;
        }

        public void setIsImmediately(Boolean setterArg) {
            this.isImmediately = setterArg;
        }

        /**
         * Kept as plain text and null when Dart gives none; nothing in this class checks the name.
         */
        private String communicationChannel;

        public String getCommunicationChannel() {
            return communicationChannel;
        }

        public void setCommunicationChannel(String setterArg) {
            this.communicationChannel = setterArg;
        }

        /**
         * The list as the codec decoded it, or null when the key is absent.
         */
        private List<String> devIds;

        public List<String> getDevIds() {
            return devIds;
        }

        public void setDevIds(List<String> setterArg) {
            this.devIds = setterArg;
        }

        /**
         * Reads each field by its Dart name with a plain cast, so a missing key gives null and a
         * value of the wrong kind throws ClassCastException, which the setup handler turns into an
         * error reply. The generic casts for cmd and devIds are unchecked because of erasure: a
         * list element that is not a String only fails later, where it is read as a String. A null
         * map throws NullPointerException at the first get.
         */
        @SuppressWarnings("unchecked")
        static CommInfo fromMap(Map<Object, Object> map) {
            CommInfo fromMapResult = new CommInfo();
            fromMapResult.controlId = (String) map.get("controlId");
            fromMapResult.exeType = (String) map.get("exeType");
            fromMapResult.cmd = (Map<Object, Object>) map.get("cmd");
            fromMapResult.isImmediately = (Boolean) map.get("isImmediately");
            fromMapResult.communicationChannel = (String) map.get("communicationChannel");
            fromMapResult.devIds = (List<String>) map.get("devIds");
            return fromMapResult;
        }
    }

    /**
     * Several commands at once, each a CommInfo as a JSON string.
     */
    public static class CommandList {
        /**
         * Typed List<Object> so decoding never casts the elements; the receiver must parse each
         * JSON string itself.
         */
        private List<Object> commands;

        public List<Object> getCommands() {
            return commands;
        }

        public void setCommands(List<Object> setterArg) {
            this.commands = setterArg;
        }

        @SuppressWarnings("unchecked")
        static CommandList fromMap(Map<Object, Object> map) {
            CommandList fromMapResult = new CommandList();
            // A missing "commands" key leaves the list null rather than empty.
            fromMapResult.commands = (List<Object>) map.get("commands");
            return fromMapResult;
        }
    }

    /**
     * The answer to a push: resultCode 0 for success, a negative code with msg otherwise.
     */
    public static class PushCommandResult {
        /**
         * Boxed, so toMap sends null if it was never set; StandardMessageCodec writes a Long as a
         * 64-bit integer.
         */
        private Long resultCode;

        public Long getResultCode() {
            return resultCode;
        }

        public void setResultCode(Long setterArg) {
            this.resultCode = setterArg;
        }

        private String msg;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        /**
         * Becomes the "result" of a pushCommand or pushCommandList reply; for example resultCode 0
         * with no msg gives {"resultCode": 0, "msg": null}.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("resultCode", resultCode);
            toMapResult.put("msg", msg);
            return toMapResult;
        }
    }

    /**
     * One device as the Flutter control pages see it. entityType tells how it is reached
     * (TCP_WIFI, BLE, BROADCAST_BLUE); stateData is its last state reply; the channel lists hold
     * CommunicationChannels names.
     */
    public static class DeviceAgreementBean {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

        private String macAddress;

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String setterArg) {
            this.macAddress = setterArg;
        }

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String setterArg) {
            this.name = setterArg;
        }

        /**
         * The numeric fields here and below are Long, the type the codec writes as a 64-bit
         * integer; null goes out when unset.
         */
        private Long deviceType;

        public Long getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(Long setterArg) {
            this.deviceType = setterArg;
        }

        private Long productId;

        public Long getProductId() {
            return productId;
        }

        public void setProductId(Long setterArg) {
            this.productId = setterArg;
        }

        private String entityType;

        public String getEntityType() {
            return entityType;
        }

        public void setEntityType(String setterArg) {
            this.entityType = setterArg;
        }

        private Long version;

        public Long getVersion() {
            return version;
        }

        public void setVersion(Long setterArg) {
            this.version = setterArg;
        }

        /**
         * StandardMessageCodec writes a byte[] as a byte buffer, which Dart receives as a
         * Uint8List.
         */
        private byte[] stateData;

        public byte[] getStateData() {
            return stateData;
        }

        public void setStateData(byte[] setterArg) {
            this.stateData = setterArg;
        }

        /**
         * Both channel lists go out exactly as set; toMap neither merges nor checks them.
         */
        private List<String> localCommunicationChannels;

        public List<String> getLocalCommunicationChannels() {
            return localCommunicationChannels;
        }

        public void setLocalCommunicationChannels(List<String> setterArg) {
            this.localCommunicationChannels = setterArg;
        }

        private List<String> remoteCommunicationChannels;

        public List<String> getRemoteCommunicationChannels() {
            return remoteCommunicationChannels;
        }

        public void setRemoteCommunicationChannels(List<String> setterArg) {
            this.remoteCommunicationChannels = setterArg;
        }

        /**
         * Whatever values are put in property and attributes must be types StandardMessageCodec
         * can write, or the send throws.
         */
        private Map<Object, Object> property;

        public Map<Object, Object> getProperty() {
            return property;
        }

        public void setProperty(Map<Object, Object> setterArg) {
            this.property = setterArg;
        }

        private Map<Object, Object> attributes;

        public Map<Object, Object> getAttributes() {
            return attributes;
        }

        public void setAttributes(Map<Object, Object> setterArg) {
            this.attributes = setterArg;
        }

        /**
         * Each of the twelve fields goes out under its Dart name, null when unset; the map becomes
         * the "result" of a requestDeviceInfo reply.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("id", id);
            toMapResult.put("macAddress", macAddress);
            toMapResult.put("name", name);
            toMapResult.put("deviceType", deviceType);
            toMapResult.put("productId", productId);
            toMapResult.put("entityType", entityType);
            toMapResult.put("version", version);
            toMapResult.put("stateData", stateData);
            toMapResult.put("localCommunicationChannels", localCommunicationChannels);
            toMapResult.put("remoteCommunicationChannels", remoteCommunicationChannels);
            toMapResult.put("property", property);
            toMapResult.put("attributes", attributes);
            return toMapResult;
        }
    }

    /**
     * One group: its member device ids in groupDeviceIds.
     */
    public static class GroupAgreementBean {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String setterArg) {
            this.id = setterArg;
        }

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

        /**
         * Sent as given, so an empty list and null reach Dart as different values.
         */
        private List<String> groupDeviceIds;

        public List<String> getGroupDeviceIds() {
            return groupDeviceIds;
        }

        public void setGroupDeviceIds(List<String> setterArg) {
            this.groupDeviceIds = setterArg;
        }

        private Map<Object, Object> property;

        public Map<Object, Object> getProperty() {
            return property;
        }

        public void setProperty(Map<Object, Object> setterArg) {
            this.property = setterArg;
        }

        /**
         * Becomes the "result" of a requestGroupInfo reply; unset fields go out as null.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("id", id);
            toMapResult.put("name", name);
            toMapResult.put("entityType", entityType);
            toMapResult.put("groupDeviceIds", groupDeviceIds);
            toMapResult.put("property", property);
            return toMapResult;
        }
    }

    /**
     * Devices whose state changed, each a DeviceAgreementBean as a JSON string.
     */
    public static class DeviceStateUpdateAgreementBean {
        /**
         * List<Object> holding JSON strings, which the Dart side must decode one by one.
         */
        private List<Object> devices;

        public List<Object> getDevices() {
            return devices;
        }

        public void setDevices(List<Object> setterArg) {
            this.devices = setterArg;
        }

        /**
         * The whole message of onDeviceUpdate.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devices", devices);
            return toMapResult;
        }
    }

    /**
     * A device's reply to a command: responseData holds "hex" (and "cmdId" for BLE replies).
     */
    public static class DeviceResponseAgreementBean {
        private String devId;

        public String getDevId() {
            return devId;
        }

        public void setDevId(String setterArg) {
            this.devId = setterArg;
        }

        private String communicationChannel;

        public String getCommunicationChannel() {
            return communicationChannel;
        }

        public void setCommunicationChannel(String setterArg) {
            this.communicationChannel = setterArg;
        }

        /**
         * Put into the message as given, so its values must also be codec-writable.
         */
        private Map<Object, Object> responseData;

        public Map<Object, Object> getResponseData() {
            return responseData;
        }

        public void setResponseData(Map<Object, Object> setterArg) {
            this.responseData = setterArg;
        }

        /**
         * The whole message of onReceiveDeviceResponse.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("devId", devId);
            toMapResult.put("communicationChannel", communicationChannel);
            toMapResult.put("responseData", responseData);
            return toMapResult;
        }
    }

    /**
     * The argument of requestDeviceInfo: only the id of the device to describe.
     */
    public static class RequestDeviceInfoAgreementBean {
        private String devId;

        public String getDevId() {
            return devId;
        }

        public void setDevId(String setterArg) {
            this.devId = setterArg;
        }

        /**
         * A missing "devId" leaves devId null; a non-string value throws ClassCastException.
         */
        static RequestDeviceInfoAgreementBean fromMap(Map<Object, Object> map) {
            RequestDeviceInfoAgreementBean fromMapResult = new RequestDeviceInfoAgreementBean();
            fromMapResult.devId = (String) map.get("devId");
            return fromMapResult;
        }
    }

    /**
     * The argument of requestGroupInfo: only the id of the group to describe.
     */
    public static class RequestGroupInfoAgreementBean {
        private String groupId;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String setterArg) {
            this.groupId = setterArg;
        }

        /**
         * A missing "groupId" leaves groupId null; a non-string value throws ClassCastException.
         */
        static RequestGroupInfoAgreementBean fromMap(Map<Object, Object> map) {
            RequestGroupInfoAgreementBean fromMapResult = new RequestGroupInfoAgreementBean();
            fromMapResult.groupId = (String) map.get("groupId");
            return fromMapResult;
        }
    }

    /**
     * Callback for an asynchronous answer. It must be called once, or the Dart call never
     * completes.
     */
    public interface Result<T> {
        /**
         * The setup handlers call toMap() on the value passed here, so it must not be null.
         */
        void success(T result);
    }

    /** Generated interface from Pigeon that represents a handler of messages from Flutter.*/
    public interface FlutterDeviceControlApi {
        /**
         * Reached from the pushCommand channel; the outcome goes to result, while a thrown
         * RuntimeException or Error makes the setup reply with an error map instead.
         */
        void pushCommand(CommInfo commInfo, Result<PushCommandResult> result);

        /**
         * Same contract as pushCommand, for the whole batch at once with a single
         * PushCommandResult.
         */
        void pushCommandList(CommandList commandList, Result<PushCommandResult> result);

        /**
         * Answers with the DeviceAgreementBean for the devId in arg.
         */
        void requestDeviceInfo(RequestDeviceInfoAgreementBean arg, Result<DeviceAgreementBean> result);

        /**
         * Answers with the GroupAgreementBean for the groupId in arg.
         */
        void requestGroupInfo(RequestGroupInfoAgreementBean arg, Result<GroupAgreementBean> result);
    }

    /** Generated class from Pigeon that represents Flutter messages that can be called from Java.*/
    public static class NativeDeviceControlCallbackApi {
        /**
         * Every send goes through this messenger, so the Dart listeners must be registered on the
         * same engine.
         */
        private final BinaryMessenger binaryMessenger;

        public NativeDeviceControlCallbackApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Runs once Dart has answered a send; T is Void here, so the value is always null.
         */
        public interface Reply<T> {
            void reply(T reply);
        }

        /**
         * Pushes changed devices to Flutter. The callback always receives null, whatever Dart
         * replies.
         */
        public void onDeviceUpdate(DeviceStateUpdateAgreementBean argArg, Reply<Void> callback) {
            // A channel is created per call; it is addressed by name, which must match the Dart
            // side exactly.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onDeviceUpdate", new StandardMessageCodec());
            // toMap runs before sending, so a null argArg throws NullPointerException and nothing
            // is sent; callback must not be null, since it is called when Dart answers.
            channel.send(argArg.toMap(), channelReply -> callback.reply(null));
        }

        /**
         * Pushes a device's reply to a command to Flutter.
         */
        public void onReceiveDeviceResponse(DeviceResponseAgreementBean argArg, Reply<Void> callback) {
            // Same pattern as onDeviceUpdate, on this method's own channel name.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.NativeDeviceControlCallbackApi.onReceiveDeviceResponse", new StandardMessageCodec());
            // The callback gets null once Dart has answered, whatever Dart replies; a null argArg
            // throws here before anything is sent.
            channel.send(argArg.toMap(), channelReply -> callback.reply(null));
        }
    }
}
