/*
 * Defines the data classes and channel glue shared with Flutter. Each message class converts to or
 * from a plain map with fixed string keys, because StandardMessageCodec encodes maps and primitive
 * values but not arbitrary objects. Enums travel as their integer code. FlutterMusicApi pushes
 * events to Flutter on "dev.flutter.pigeon.WifiFlutterMusicApi." channels, PlayerApi lists the
 * calls Flutter makes into Android, and toErrorMap shapes thrown exceptions into error replies.
 */
package com.welrerio.welrerio_audio_player.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message types and channel APIs shared with the Flutter side.
 */
public class Messages {

    public enum LifeState {
        /**
         * The integer code, not the name, is what goes over the channel, so it must match the
         * value the Flutter side expects.
         */
        start(0),
        stop(1);

        private int code;

        LifeState(final int code) {
            this.code = code;
        }
    }

    public enum AudioState {
        /**
         * On the wire, play is 0, pause is 1, complete is 2 and release is 3.
         */
        play(0),
        pause(1),
        complete(2),
        release(3);

        private int code;

        AudioState(final int code) {
            this.code = code;
        }
    }

    /**
     * Sends player events to Flutter.
     */
    public static class FlutterMusicApi {
        /**
         * Every channel created by this class is bound to this messenger.
         */
        private final BinaryMessenger binaryMessenger;

        public FlutterMusicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /**
         * Public interface for sending reply.
         */
        public interface Reply<T> {
            void reply(T reply);
        }

        public void notifyLifeChanged(
                LifeStateMessage msgArg, Reply<Void> callback) {
            // A new channel object is built on every send. Channels are identified by name, so
            // each one reaches the same Flutter handler.
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMusicApi.onAppLifeChanged",
                            new StandardMessageCodec());
            // The callback fires with null once Flutter answers, and whatever Flutter returned is
            // discarded.
            channel.send(msgArg.toMap(),
                    channelReply -> callback.reply(null));
        }

        public void notifyPositionUpdate(
                PositionMessage msgArg, Reply<Void> callback) {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMusicApi.onMusicPositionUpdate",
                            new StandardMessageCodec());
            channel.send(msgArg.toMap(),
                    channelReply -> callback.reply(null));
        }

        public void notifyPlayerState(
                PlayerStateMessage msgArg, Reply<Void> callback) {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMusicApi.onPlayerStateChanged",
                            new StandardMessageCodec());
            channel.send(msgArg.toMap(),
                    channelReply -> callback.reply(null));
        }

        public void notifyVisualizer(
                VisualizerMessage msgArg, Reply<Void> callback) {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerChange",
                            new StandardMessageCodec());
            channel.send(msgArg.toMap(),
                    channelReply -> callback.reply(null));
        }

        public void notifyFft(
                FftMessage msgArg, Reply<Void> callback) {
            BasicMessageChannel channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerFftChange",
                            new StandardMessageCodec());
            // The message map carries the raw FFT byte array, which StandardMessageCodec encodes
            // as a byte list.
            channel.send(msgArg.toMap(),
                    channelReply -> callback.reply(null));
        }
    }

    /**
     * Handler of player messages from Flutter.
     */
    public interface PlayerApi {

        /**
         * getMusics and setDataSource deliver their result through a ResultCallback. The other
         * calls return nothing, or return their value directly as getCurrentPosition does.
         */
        void getMusics(ResultCallback<MusicListMessage> result);

        void setDataSource(SourceMessage message, ResultCallback<SetSourceResult> result);

        void play();

        void pause();

        void release();

        PositionMessage getCurrentPosition();

        void registerPositionListener();

        void registerVisualizerListener();

        void registerStateChangedListener();

        void seekTo(PositionMessage arg);
    }

    /**
     * Callback for asynchronous results.
     */
    public interface ResultCallback<T> {
        void success(T result);
    }

    public static class SetSourceResult {
        private Boolean isSuccess;

        public void setSuccess(Boolean setterArg) {
            this.isSuccess = setterArg;
        }

        /**
         * Serialised under the key "isSuccess". The value is null if setSuccess was never called.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("isSuccess", isSuccess);
            return toMapResult;
        }
    }

    public static class PositionMessage {
        private Long position;

        public Long getPosition() {
            return position;
        }

        public void setPosition(Long setterArg) {
            this.position = setterArg;
        }

        private Long duration;

        public void setDuration(Long setterArg) {
            this.duration = setterArg;
        }

        /**
         * StandardMessageCodec decodes a whole number that fits in 32 bits as Integer and a larger
         * one as Long, so both are widened to Long: 1500 arrives as Integer 1500 and is stored as
         * Long 1500. A missing key stays null, and any other numeric type throws
         * ClassCastException.
         */
        static PositionMessage fromMap(Map<String, Object> map) {
            PositionMessage fromMapResult = new PositionMessage();
            Object position = map.get("position");
            fromMapResult.position =
                    (position == null)
                            ? null
                            : Long.valueOf((position instanceof Integer)
                            ? ((Integer) position).intValue()
                            : ((Long) position).longValue());
            Object duration = map.get("duration");
            fromMapResult.duration =
                    (duration == null)
                            ? null
                            : Long.valueOf((duration instanceof Integer)
                            ? ((Integer) duration).intValue()
                            : ((Long) duration).longValue());
            return fromMapResult;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("position", position);
            toMapResult.put("duration", duration);
            return toMapResult;
        }
    }

    public static class SourceMessage {
        private String url;

        public String getUrl() {
            return url;
        }

        private Boolean enableFft;

        public Boolean getEnableFft() {
            return enableFft;
        }

        static SourceMessage fromMap(Map<String, Object> map) {
            SourceMessage fromMapResult = new SourceMessage();
            // Both fields are plain casts, and a missing key gives null. A null enableFft throws
            // NullPointerException when it is unboxed into a boolean.
            fromMapResult.url = (String) map.get("url");
            fromMapResult.enableFft = (Boolean) map.get("enableFft");
            return fromMapResult;
        }
    }

    public static class LifeStateMessage {
        private LifeState lifeState;

        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // Sends the enum's code. A null lifeState throws NullPointerException here.
            toMapResult.put("lifeState", lifeState.code);
            return toMapResult;
        }
    }

    public static class VisualizerMessage {
        private Long value;

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // The level is 0..100 as computed by the plugin's waveform listener.
            toMapResult.put("value", value);
            return toMapResult;
        }
    }

    public static class FftMessage {
        private byte[] fft;

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // The byte array is handed to the codec as it is, without being copied.
            toMapResult.put("fft", fft);
            return toMapResult;
        }
    }

    public static class PlayerStateMessage {
        private AudioState state;

        public void setState(AudioState setterArg) {
            this.state = setterArg;
        }

        private String url;

        public void setUrl(String setterArg) {
            this.url = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // The state goes as its integer code, next to the URL, which may be an empty string. A
            // null state throws NullPointerException.
            toMapResult.put("audioState", state.code);
            toMapResult.put("url", url);
            return toMapResult;
        }
    }

    public static class MusicListMessage {
        private List<Object> musics;

        public void setMusics(List<Object> setterArg) {
            this.musics = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // The Dart side reads the list under "musicsJson". Each element is one JSON string
            // describing a track.
            toMapResult.put("musicsJson", musics);
            return toMapResult;
        }
    }

    /**
     * The error map has "message" set to the exception's toString, "code" set to its simple class
     * name (for example "NullPointerException"), and "details" always null.
     */
    static Map<String, Object> toErrorMap(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<String, Object>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);

        return errorMap;
    }
}
