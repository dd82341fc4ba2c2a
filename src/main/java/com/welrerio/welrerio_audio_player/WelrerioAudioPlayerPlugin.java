/*
 * Connects one Android MediaPlayer to Flutter: calls from Flutter arrive through the PlayerApi
 * methods, and playback events go back out through FlutterMusicApi. setDataSource has to run
 * first, because it creates or resets the player that play, pause, seekTo and getCurrentPosition
 * use without a null check. Three flags, set by the register methods, decide which events are
 * sent: position ticks from progressHandler, level and FFT data from a Visualizer bound to the
 * player's audio session, and play, pause, complete and release states. Activity start and stop
 * are forwarded only while audio is playing.
 */
package com.welrerio.welrerio_audio_player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.welrerio_audio_player.plugin.MessageChannelSetup;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_audio_player.plugin.track.PlaybackTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;

public class WelrerioAudioPlayerPlugin implements FlutterPlugin, Messages.PlayerApi,
        ActivityAware, DefaultLifecycleObserver {

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private Messages.FlutterMusicApi flutterApi;
    /**
     * Null until the first setDataSource and again after release. Methods that use it directly
     * throw NullPointerException while it is null, and the channel handler returns that to Flutter
     * as an error.
     */
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    /**
     * Copied from each SourceMessage. play reads it when it builds a new Visualizer, and it
     * decides whether FFT data is captured along with the waveform.
     */
    private boolean enableFft = false;
    /**
     * Set only after a source has prepared successfully. Its URL is the one the completion event
     * reports.
     */
    private Messages.SourceMessage currentSource;
    private Activity activity;
    /**
     * In this class the three listener flags are only ever set to true, so once an event stream is
     * registered it stays on for the life of the instance.
     */
    private boolean positionListenerEnabled = false;
    private boolean visualizerListenerEnabled = false;
    private boolean stateListenerEnabled = false;

    public WelrerioAudioPlayerPlugin() {
    }

    private static Messages.PositionMessage buildPositionMessage(long position, long duration) {
        Messages.PositionMessage message = new Messages.PositionMessage();
        message.setPosition(position);
        message.setDuration(duration);
        return message;
    }

    private static Messages.SetSourceResult buildBoolResult(boolean b) {
        Messages.SetSourceResult result = new Messages.SetSourceResult();
        result.setSuccess(b);
        return result;
    }

    private static Messages.VisualizerMessage buildVisualizerMessage(int value) {
        Messages.VisualizerMessage message = new Messages.VisualizerMessage();
        message.setValue((long) value);
        return message;
    }

    /**
     * Stops the position loop and sends a position of 0 together with the track's duration, then
     * reports the complete state with the current source URL.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        if (positionListenerEnabled) {
            progressHandler.removeMessages(4);
            flutterApi.notifyPositionUpdate(buildPositionMessage(0, mediaPlayer.getDuration()), reply -> {
            });
        }
        notifyAudioState(Messages.AudioState.complete, currentSource.getUrl());
    }

    /**
     * Does nothing when no visualizer exists, so pause, release and setUpVisualizer can call it at
     * any time.
     */
    private synchronized void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * Removing any pending message 4 before posting a new one keeps a single polling chain.
     * Without the removal, each call would start another 500 ms loop and the updates would
     * multiply.
     */
    private void startProgressUpdates() {
        progressHandler.removeMessages(4);
        progressHandler.sendEmptyMessage(4);
    }

    private void notifyLifeState(Messages.LifeState state) {
        // Lifecycle events are dropped unless a player exists and is playing at that moment.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Messages.LifeStateMessage message = new Messages.LifeStateMessage();
            message.setLifeState(state);
            flutterApi.notifyLifeChanged(message, reply -> {
            });
        }
    }

    private void notifyAudioState(Messages.AudioState state, String url) {
        if (stateListenerEnabled) {
            Messages.PlayerStateMessage message = new Messages.PlayerStateMessage();
            message.setState(state);
            message.setUrl(url);
            flutterApi.notifyPlayerState(message, reply -> {
            });
        }
    }

    /**
     * Always replaces any existing Visualizer. The new one captures at the largest supported size
     * and at half the maximum capture rate, with waveform capture on and FFT capture set by
     * enableFft.
     */
    private void setUpVisualizer(int audioSessionId, boolean enableFft) {
        releaseVisualizer();
        Log.i("WelrerioAudioPlayerPlugin", "setVisualizer enableFft: " + enableFft);
        visualizer = new Visualizer(audioSessionId);
        int[] range = Visualizer.getCaptureSizeRange();
        visualizer.setCaptureSize(range[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            // The last level sent to Flutter; -1 means nothing has been sent yet.
            int lastLevel = -1;

            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
                // The first two waveform bytes are squared and summed, and the mask keeps the low
                // eight bits, so v is 0..255. Example: bytes 3 and 4 give 9 + 16 = 25, and level =
                // 25 / 255 * 100 = 9.
                int v = (bytes[0] * bytes[0] + bytes[1] * bytes[1]) & 0xFF;
                int level = (int) (v / 255f * 100);
                // A level within 10 points of the last sent one is dropped. Because lastLevel
                // starts at -1, a first level of 0..8 is dropped as well, and 9 is the lowest
                // first level that gets through.
                if (Math.abs(level - lastLevel) < 10) {
                    return;
                }
                lastLevel = level;
                flutterApi.notifyVisualizer(buildVisualizerMessage(level), reply -> {
                });
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {
                // Every FFT capture is sent as it arrives, without the throttling used for
                // waveform levels.
                Messages.FftMessage message = new Messages.FftMessage();
                message.setFft(bytes);
                flutterApi.notifyFft(message, reply -> {
                });
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, enableFft);
    }

    @Override
    public void seekTo(Messages.PositionMessage position) {
        // The position is turned into its decimal string and then into an int. A value outside the
        // int range makes parseInt throw, and so does a null position.
        mediaPlayer.seekTo(Integer.parseInt(position.getPosition().toString()));
        // Restarting the loop posts a position update at once instead of waiting for the next 500
        // ms tick.
        if (positionListenerEnabled) {
            startProgressUpdates();
        }
    }

    @Override
    public void getMusics(Messages.ResultCallback<Messages.MusicListMessage> callback) {
        // The MediaStore query runs synchronously on the calling thread, and the callback is
        // invoked only after it finishes.
        ArrayList<PlaybackTrack> musics = MusicLibrary.queryMusics(flutterPluginBinding.getApplicationContext());
        ArrayList<Object> musicIds = new ArrayList<>();
        for (PlaybackTrack track : musics) {
            // Tracks whose getDurationMs() is 0 are left out. Each remaining track is sent as one
            // JSON string.
            if (track.getDurationMs() == 0) continue;
            JsonObject msgObj = new JsonObject();
            msgObj.addProperty("singer", track.getArtist());
            msgObj.addProperty("url", track.getPath());
            msgObj.addProperty("name", track.getTitle());
            msgObj.addProperty("duration", track.getDurationMs());
            musicIds.add(msgObj.toString());
        }
        Messages.MusicListMessage musicListMessage = new Messages.MusicListMessage();
        musicListMessage.setMusics(musicIds);
        callback.success(musicListMessage);
    }

    @Override
    public void setDataSource(Messages.SourceMessage message, Messages.ResultCallback<Messages.SetSourceResult> callback) {
        // This is set before loading starts, so it changes even when the new source then fails.
        enableFft = message.getEnableFft();
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The completion listener is attached only when the player is first created.
            // registerStateChangedListener must therefore be called before the first setDataSource
            // for completion events to be sent.
            if (stateListenerEnabled) {
                mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
            }
        } else {
            if (visualizerListenerEnabled) {
                releaseVisualizer();
            }
            // reset puts the existing player back into its idle state so that a new data source
            // can be set on it.
            mediaPlayer.reset();
        }
        try {
            Uri parse = Uri.parse(message.getUrl());
            if (parse.getScheme() != null && parse.getScheme().equals("content")) {
                ContentResolver resolver = flutterPluginBinding.getApplicationContext().getContentResolver();
                // try-with-resources closes the descriptor once setDataSource has returned.
                try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(Uri.parse(message.getUrl()), "r")) {
                    mediaPlayer.setDataSource(parcelFileDescriptor.getFileDescriptor());
                }
            } else {
                mediaPlayer.setDataSource(message.getUrl());
            }
            // prepare is synchronous, so the callback reports only after the source is ready or
            // has failed.
            mediaPlayer.prepare();
            currentSource = message;
            callback.success(buildBoolResult(true));
        } catch (Exception e) {
            e.printStackTrace();
            callback.success(buildBoolResult(false));
        }
    }


    @Override
    public void registerStateChangedListener() {
        stateListenerEnabled = true;
    }

    @Override
    public Messages.PositionMessage getCurrentPosition() {
        Messages.PositionMessage message = new Messages.PositionMessage();
        message.setPosition((long) mediaPlayer.getCurrentPosition());
        message.setDuration((long) mediaPlayer.getDuration());
        return message;
    }


    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Lifecycle is observed only for activities that are LifecycleOwners. For any other
        // activity, onStart and onStop are never called on this plugin.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.d("TAG", "audio player onAttachedToEngine");
        this.flutterPluginBinding = binding;
        // flutterApi has to exist before any event is sent, because every notify path uses it
        // without a null check.
        flutterApi = new Messages.FlutterMusicApi(binding.getBinaryMessenger());
        MessageChannelSetup.setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
        activity = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Passing null unregisters every PlayerApi channel handler before the player is released.
        MessageChannelSetup.setUp(binding.getBinaryMessenger(), null);
        release();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Forwarded through notifyLifeState, so this only reaches Flutter while audio is playing,
        // as does onStop.
        notifyLifeState(Messages.LifeState.start);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        notifyLifeState(Messages.LifeState.stop);
    }

    @Override
    public void pause() {
        // The visualizer is torn down on pause, and play builds a new one.
        if (visualizerListenerEnabled) {
            releaseVisualizer();
        }
        // The pause state is sent with an empty URL, even when nothing was playing.
        notifyAudioState(Messages.AudioState.pause, "");
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (positionListenerEnabled) {
                progressHandler.removeMessages(4);
            }
        }
    }

    @Override
    public void play() {
        notifyAudioState(Messages.AudioState.play, "");
        if (visualizerListenerEnabled) {
            // Each play builds a new Visualizer bound to the player's current audio session.
            setUpVisualizer(mediaPlayer.getAudioSessionId(), enableFft);
            visualizer.setEnabled(true);
        }
        // start is skipped when the player is already playing, so a repeated play does not restart
        // the track.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        if (positionListenerEnabled) {
            startProgressUpdates();
        }
    }

    @Override
    public void registerPositionListener() {
        positionListenerEnabled = true;
    }

    @Override
    public void registerVisualizerListener() {
        visualizerListenerEnabled = true;
    }

    @Override
    public void release() {
        // Clears every pending message on the handler, which ends the position loop.
        progressHandler.removeCallbacksAndMessages(null);
        releaseVisualizer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The release state is sent after the player has been set to null.
        notifyAudioState(Messages.AudioState.release, "");
    }

    // Reports the playback position to Flutter every 500 ms while message 4 keeps being rescheduled.
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        // Message 4 is handled only while a player exists. Each one sends the current position and
        // duration and posts the next message 500 ms later. The chain ends when removeMessages(4)
        // runs, or when a message fires after the player has become null.
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 4 &&
                    mediaPlayer != null) {
                flutterApi.notifyPositionUpdate(buildPositionMessage(
                        mediaPlayer.getCurrentPosition(),
                        mediaPlayer.getDuration()), reply -> {
                });
                sendEmptyMessageDelayed(4, 500L);
            }
        }
    };
}
