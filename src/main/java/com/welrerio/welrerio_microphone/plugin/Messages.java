/*
 * Defines the values exchanged with Flutter over platform channels. Each outgoing message class
 * flattens its fields into a String-keyed map in toMap, which FlutterApi hands to a
 * StandardMessageCodec channel; SensitivityMessage goes the other way and is rebuilt from the
 * incoming map by fromMap. HostApi lists the calls Flutter can make and is bound to channels by
 * MicApiSetup, whose error replies are built by errorMap.
 */
package com.welrerio.welrerio_microphone.plugin;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages {

    public static class FftMessage {
        private Long light;

        public void setLight(@NonNull Long setterArg) {
            this.light = setterArg;
        }

        /**
         * Declared as List<Object>, so it takes whatever element type the caller fills in; the
         * plugin sends Doubles after applying gain.
         */
        private List<Object> fft;

        public void setFft(@NonNull List<Object> setterArg) {
            this.fft = setterArg;
        }

        @NonNull
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // light stays null until setLight is called, and is then sent as null.
            toMapResult.put("light", light);
            toMapResult.put("fft", fft);
            return toMapResult;
        }

    }

    /**
     * 将原始的fft数据传输过去
     */
    public static class MicDataMessage {
        private Long light;

        public void setLight(@NonNull Long setterArg) {
            this.light = setterArg;
        }

        private byte[] fft;

        public void setFft(@NonNull byte[] setterArg) {
            this.fft = setterArg;
        }

        @NonNull
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            // StandardMessageCodec carries a byte[] as a typed byte buffer rather than a list of
            // numbers.
            toMapResult.put("fft", fft);
            return toMapResult;
        }

    }

    public static class PlayerStateMessage {
        private PlayerState state;

        public void setState(@NonNull PlayerState setterArg) {
            this.state = setterArg;
        }

        @NonNull
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // Only the integer index crosses the channel, so the 0 and 1 values must match the
            // Flutter side; state must be set before toMap, since a null state throws when its
            // index is read.
            toMapResult.put("micState", state.index);
            return toMapResult;
        }

    }

    public static class LifeStateMessage {
        private LifeState state;

        public void setState(@NonNull LifeState setterArg) {
            this.state = setterArg;
        }

        @NonNull
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("lifeState", state.index);
            return toMapResult;
        }

    }

    public static class SensitivityMessage {
        private Long value;

        public Long getValue() {
            return value;
        }

        static @NonNull
        SensitivityMessage fromMap(@NonNull Map<String, Object> map) {
            SensitivityMessage pigeonResult = new SensitivityMessage();
            Object value = map.get("value");
            // StandardMessageCodec decodes integers that fit in 32 bits as Integer and larger ones
            // as Long, so both are accepted and an Integer is widened to Long; any other type
            // makes the cast throw ClassCastException.
            pigeonResult.value =
                    (value == null)
                            ? null
                            : value instanceof Integer ? (Integer) value : (Long) value;
            return pigeonResult;
        }
    }

    public enum LifeState {
        start(0),
        stop(1);

        /**
         * Sent to Flutter in place of the constant's name.
         */
        private int index;

        private LifeState(final int index) {
            this.index = index;
        }
    }

    public enum PlayerState {
        start(0),
        stop(1);

        private int index;

        private PlayerState(final int index) {
            this.index = index;
        }
    }

    /**
     * 在Android 端采用java进行fft 处理
     * <p>
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface HostApi {

        void start();

        /**
         * 推送原始的fft数据，
         * led显示不做fft处理
         */
        void startForOriginFft();

        void stop();

        /**
         * msg.getValue() is null when the incoming map had no value entry.
         */
        void setSensitivityRate(@NonNull SensitivityMessage msg);
    }

    /**
     * Generated class from Pigeon that represents Flutter messages that can be called from Java.
     */
    public static class FlutterApi {
        private final BinaryMessenger binaryMessenger;

        public FlutterApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Public interface for sending reply.
         */
        public interface Reply<T> {
            void reply(T reply);
        }

        public void sendMicData(@NonNull MicDataMessage valueArg, @NonNull Reply<Void> callback) {
            // A new channel is built for each send; the name string must match the one registered
            // on the Flutter side.
            new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.WifiFlutterMicApi.onMicDataUpdate",
                    new StandardMessageCodec())
                    .send(
                            valueArg.toMap(),
                            channelReply -> {
                                // The reply content is ignored, and callback receives null once a
                                // reply arrives.
                                callback.reply(null);
                            });
        }

        public void sendMicIosData(@NonNull FftMessage valueArg, @NonNull Reply<Void> callback) {
            new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.WifiFlutterMicApi.onMicIOSDataUpdate",
                    new StandardMessageCodec())
                    .send(
                            valueArg.toMap(),
                            channelReply -> {
                                callback.reply(null);
                            });
        }

        public void sendMicState(@NonNull PlayerStateMessage valueArg, @NonNull Reply<Void> callback) {
            new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.WifiFlutterMicApi.onMicStateChanged",
                    new StandardMessageCodec())
                    .send(
                            valueArg.toMap(),
                            channelReply -> {
                                callback.reply(null);
                            });
        }

        public void sendLifeChanged(@NonNull LifeStateMessage valueArg, @NonNull Reply<Void> callback) {
            new BasicMessageChannel<>(
                    binaryMessenger,
                    "dev.flutter.pigeon.WifiFlutterMicApi.onAppLifeChanged",
                    new StandardMessageCodec())
                    .send(
                            valueArg.toMap(),
                            channelReply -> {
                                callback.reply(null);
                            });
        }
    }

    static Map<String, Object> errorMap(Throwable error) {
        Map<String, Object> errorMap = new HashMap<>();
        // toString gives the class name plus message and code gets the simple class name; a
        // NumberFormatException gives code NumberFormatException.
        errorMap.put("message", error.toString());
        errorMap.put("code", error.getClass().getSimpleName());
        errorMap.put(
                "details",
                null);
        return errorMap;
    }
}
