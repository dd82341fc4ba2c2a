/*
 * Bridges the microphone to Flutter. start and startForOriginFft set the output mode and restart
 * AudioRecorder, whose thread hands each buffer and its band levels to onAudioData. That method
 * derives a loudness, maps it to a 0 to 100 light value against the quietest and loudest levels
 * seen so far, and posts it to the main thread, where pushMicData sends either gain-scaled band
 * levels or one byte per raw sample. Lifecycle callbacks report start and stop only while
 * recording; stop and engine detach halt the thread and drop queued frames.
 */
package com.welrerio.welrerio_microphone;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.welrerio_microphone.plugin.AudioRecorder;
import com.welrerio.welrerio_microphone.plugin.MicApiSetup;
import com.welrerio.welrerio_microphone.plugin.Messages;
import com.welrerio.welrerio_microphone.plugin.RangeMapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.List;

public class WelrerioMicrophonePlugin implements
        FlutterPlugin,
        Messages.HostApi,
        AudioRecorder.AudioListener, ActivityAware, DefaultLifecycleObserver {
    private Messages.FlutterApi flutterApi;

    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;
    /**
     * Bound to the main looper; onAudioData runs on the recorder thread and posts here so channel
     * sends happen on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    private boolean fftMode = false;

    /**
     * Zero until setSensitivityRate runs; it scales band levels as a percentage and shifts the
     * decibel reference.
     */
    int gain;
    /**
     * Inverted start values, min above the clamp ceiling and max below the floor, make the first
     * frame set both to its own level; after that they only widen.
     */
    float minLevel = 1.2F;
    float maxLevel = -0.3F;



    private void pushMicData(List fft, int light, byte[] originFft) {
        if (fftMode) {
            var msg = new Messages.FftMessage();

            // 增益值
            for (int i = 0; i < fft.size(); ++i) {
                // A Float times the int gain over 100.0 yields a Double, so the elements change
                // type; gain 50 turns 0.8 into 0.4, and gain 0 zeros every level.
                fft.set(i, (Float) fft.get(i) * this.gain / 100.0);
            }
            msg.setFft(fft);
            msg.setLight((long) light);
            flutterApi.sendMicIosData(msg, (v) -> {
            });
        } else {
            var msg = new Messages.MicDataMessage();
            msg.setFft(originFft);
            msg.setLight((long) light);
            flutterApi.sendMicData(msg, (v) -> {
            });
        }

    }

    private void sendLifeState(Messages.LifeState state) {
        var msg = new Messages.LifeStateMessage();
        msg.setState(state);
        flutterApi.sendLifeChanged(msg, (v) -> {
        });
    }

    private void sendPlayerState(Messages.PlayerState state) {
        var msg = new Messages.PlayerStateMessage();
        msg.setState(state);
        flutterApi.sendMicState(msg, (v) -> {
        });
    }


    private void restart() {
        if (recorder.isRunning()) {
            recorder.stop();
        }
        sendPlayerState(Messages.PlayerState.start);
        recorder.start2();
    }

    private short[] toShorts(byte[] audioData) {
        // Two little-endian bytes per sample, with an odd trailing byte dropped: 0x34, 0x12 gives
        // 0x1234.
        short[] result = new short[audioData.length >> 1];

        // 将字节数组每两个字节转换为一个short
        for (int i = 0; i < result.length; i++) {
            // 确保数据以小端序列处理
            result[i] = (short) ((audioData[i * 2] & 0xff) | ((audioData[i * 2 + 1] & 0xff) << 8));
        }

        return result;
    }

    AudioRecorder recorder;

    public WelrerioMicrophonePlugin() {
        recorder = new AudioRecorder(this);
    }

    @Override
    public void onAudioData(byte[] data, List fftData) {
        var shorts = toShorts(data);
        byte[] bytesArr = new byte[shorts.length];


        // 计算 sum
        var sum = 0.0;
        for (int i = 0; i < shorts.length; ++i) {
            // The int square peaks at 32768 squared, which is 2^30 and fits; the sum itself is a
            // double.
            sum += shorts[i] * shorts[i];
            // Maps -32768 to 0, 0 to 127 and 32767 to 255, which the byte cast stores as -1, the
            // same bits as unsigned 255.
            bytesArr[i] = (byte) (((shorts[i] + 32768) / 65535.0f * 255));
        }


        // 根据麦克风的最大输入电压来计算分贝
        // 算出最大可承受的电压
        var rmsMax = 2500.0;

        // 根据增益换算的系数
        var newPeak = rmsMax / Math.pow(10, 4.5) * Math.pow(10, -(90 - this.gain) / 20.0);

        var rms = Math.sqrt(sum / shorts.length);
        // At gain 90 with rms 1000 this gives about 47.96 dB, so level is about 0.80; silence
        // gives negative infinity, which the floor clamp turns into -0.3.
        var db = Math.log10(newPeak * rms) * 20 + 10;

        // 把音量从 -0.3 到 1.2 映射到 0 - 1.0 中；
        float level = (float) (db / 60);
        if (level < -0.3f) {
            level = -0.3f;
        }
        if (level > 1.2f) {
            level = 1.2f;
        }

        // 用 mapRange动态调整 0 -1 范围
        if (minLevel > level) {
            minLevel = level;
        }
        if (maxLevel < level) {
            maxLevel = level;
        }

        // The level goes to RangeMapper.map with the running min and max as source range and 0 to
        // 1 as target, and the result times 100 is rounded.
        var light = Math.round(RangeMapper.map(minLevel, maxLevel, 0f, 1.0f, level) * 100);

        Log.i("mic", "light: " + light);
        handler.post(() -> {
            pushMicData(fftData, (int) light, bytesArr);
        });
    }

    @Override
    public void startForOriginFft() {
        fftMode = true;
        restart();
    }

    @Override
    public void setSensitivityRate(@NonNull Messages.SensitivityMessage msg) {
        // The decibel scale depends on gain, so the adaptive range restarts from the next frame.
        minLevel = 1.2f;
        maxLevel = -0.3f;

        // A null value or one outside int range throws here, and MicApiSetup returns that to
        // Flutter as an error reply.
        gain = Integer.parseInt(msg.getValue().toString());
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        activity = activityPluginBinding.getActivity();
        // Only a LifecycleOwner can deliver onStart and onStop; detaching removes the same
        // observer.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        pluginBinding = binding;

        flutterApi = new Messages.FlutterApi(binding.getBinaryMessenger());
        MicApiSetup.setUp(binding.getBinaryMessenger(), this);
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
        // Stops and releases the recorder, then drops queued frames so nothing is sent after
        // detach.
        recorder.release();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {

        if (recorder.isRunning()) {
            sendLifeState(Messages.LifeState.start);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

        if (recorder.isRunning()) {
            sendLifeState(Messages.LifeState.stop);
        }
    }

    @Override
    public void start() {
        fftMode = false;
        restart();

    }

    @Override
    public void stop() {
        // State goes out first; recorder.stop blocks until the capture thread exits, so once the
        // queue is cleared no frame can follow and the empty message is the last data sent.
        sendPlayerState(Messages.PlayerState.stop);
        recorder.stop();
        handler.removeCallbacksAndMessages(null);

        // push empty data
        var msg = new Messages.MicDataMessage();
        msg.setFft(new byte[0]);
        msg.setLight(0l);
        flutterApi.sendMicData(msg, (v) -> {
        });
    }
}
