/*
 * Streams microphone levels to Flutter. Each audio frame from MicrophoneInput becomes a byte copy
 * of its samples and a 0–100 light value, which is posted on the main looper to the Flutter mic
 * API. Flutter drives start, stop and the sensitivity setting; setting the sensitivity also resets
 * the adaptive range kept in _minLevel and _maxLevel. While recording, the app's stop and start
 * lifecycle events start and stop FlutterMicService.
 */
package com.welrerio.wifi.flutter.plugin.control_pages;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.welrerio_microphone.plugin.RangeMapper;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Record.FlutterMicService;
import com.welrerio.wifi.Record.MicrophoneInput;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicApiSetup;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.ZGMicMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterMicPlugin
        implements ZGMicMessages.ZGLedWifiMicApi, FlutterPlugin, DefaultLifecycleObserver, MicrophoneInput.Listener {
    private static final String TAG = "FlutterMicPlugin";
    /**
     * Frame updates reach Flutter through this main-looper handler, and both stop and engine
     * detach clear its queue.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private ZGMicMessages.ZGWifiFlutterMicApi flutterMicApi;
    private FlutterPlugin.FlutterPluginBinding mBinding;
    MicrophoneInput microphoneInput;
    /**
     * Stays 0 until Flutter sets it, which lowers every level in processAudioFrame by 90 dB.
     */
    int sensitivityRate;

    // Bounds start inverted so that the first frames widen the observed range
    float _minLevel = Default_MaxLevel;
    float _maxLevel = Default_MinLevel;

    /**
     * These clamp bounds also serve as the reset values of the adaptive range.
     */
    static final float Default_MaxLevel = 1.2f;
    static final float Default_MinLevel = -0.3f;

    public FlutterMicPlugin() {
        microphoneInput = new MicrophoneInput(this);
    }


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mBinding = binding;
        flutterMicApi = new ZGMicMessages.ZGWifiFlutterMicApi(mBinding.getBinaryMessenger());
        // Creates the outgoing Flutter API and registers this object for incoming calls on the
        // same messenger; the lifecycle methods below need mBinding, so they rely on this having
        // run.
        ZGMicApiSetup.setUpMicApi(mBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Drops queued frame updates before releasing the recorder; music mode is turned off only
        // when a connection exists.
        handler.removeCallbacksAndMessages(null);
        microphoneInput.release();
        ConnectionManager manager = ConnectionManager.getCurrent();
        if (manager != null) {
            manager.changeMusicMode(false);
        }
        mBinding.getApplicationContext().stopService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
    }


    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (microphoneInput.isRecording()) {
            mBinding.getApplicationContext().stopService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        if (microphoneInput.isRecording()) {
            // Leaving the foreground while recording starts FlutterMicService, and onStart stops
            // it again.
            mBinding.getApplicationContext().startService(new Intent(mBinding.getApplicationContext(), FlutterMicService.class));
        }
    }


    void printlnShortArray(short[] bufferReadInogerResult) {
        StringBuilder stringBuilder = new StringBuilder();
        for (short i : bufferReadInogerResult) {
            stringBuilder.append("" + i);
            stringBuilder.append(" ");
        }

        Log.e(TAG, "printlnShortArray: " + stringBuilder.toString());
    }

    @Override
    public void processAudioFrame(short[] bufferReadInogerResult) {
        int i = 0;
        double sum = 0.0D;
        byte[] bytes = new byte[bufferReadInogerResult.length];

        while (i < bufferReadInogerResult.length) {
            // Shorts are promoted to int, so each square is at most 32768², which fits in an int.
            sum += bufferReadInogerResult[i] * bufferReadInogerResult[i];
            // Maps a signed sample to 0..255: −32768 gives 0, 0 gives 127, and 32767 gives 255,
            // which is stored as byte −1.
            int b = (int) ((float) (bufferReadInogerResult[i] + 32768) / 65535.0f * 255.0f);

            //转换short数组到 byte数组
            bytes[i] = (byte) b;

            i = i + 1;
        }

        double A = 2500;
        double B = 90;
        int loudnessChangeDB = 90;
        // Level in dB from the frame's RMS, shifted by sensitivityRate − 90 dB. With rate 90 and
        // RMS 1000, 20·log10(2500/10^4.5·1000) ≈ 37.96; adding 10 gives 47.96, and dividing by 60
        // gives about 0.80. A silent frame gives log10(0), which is negative infinity, and the
        // clamp turns it into −0.3.
        double dataCalculate = 20 * Math.log10(A / Math.pow(10, B / 20) * Math.pow(10, -(loudnessChangeDB - sensitivityRate) / 20.0) * Math.sqrt(sum / bufferReadInogerResult.length)) + 10;
        dataCalculate = (float) (dataCalculate / 60);
        if (dataCalculate < Default_MinLevel) {
            dataCalculate = Default_MinLevel;
        }
        if (dataCalculate > (double) Default_MaxLevel) {
            dataCalculate = Default_MaxLevel;
        }
        // Each new extreme widens the observed range, so the light value is relative to the
        // quietest and loudest levels since the last reset.
        if ((double) _minLevel > dataCalculate) {
            _minLevel = (float) dataCalculate;
        }
        if ((double) _maxLevel < dataCalculate) {
            _maxLevel = (float) dataCalculate;
        }
        // RangeMapper scales the level from the observed range to 0..1, and the result becomes a
        // rounded 0–100 light value.
        int v = Math.round(RangeMapper.map(_minLevel, _maxLevel, 0.0f, 1.0f, (float) dataCalculate) * 100.0f);
        handler.post(() -> {
            ZGMicMessages.ZGMicData micData = new ZGMicMessages.ZGMicData();
            micData.setFft(bytes);
            micData.setLight((long) v);
            flutterMicApi.onMicDataUpdate(micData, v0 -> {

            });
        });

    }

    @Override
    public void setSensitivityRate(ZGMicMessages.ZGSensitivityRate rate) {
        // The bounds are inverted again so the range is relearned under the new sensitivity;
        // parseInt throws unless the value is an integer string.
        _minLevel = Default_MaxLevel;
        _maxLevel = Default_MinLevel;
        sensitivityRate = Integer.parseInt(rate.getValue().toString());
    }

    @Override
    public void start() {
        if (microphoneInput.isRecording()) {
            microphoneInput.stop();
        }
        ConnectionManager manager = ConnectionManager.getCurrent();
        manager.changeMusicMode(true);
        microphoneInput.start();
    }

    @Override
    public void stop() {
        ConnectionManager manager = ConnectionManager.getCurrent();
        manager.changeMusicMode(false);
        microphoneInput.stop();
        // 收到停止命令直接清除掉所有处理过的回调并直接重置ui
        handler.removeCallbacksAndMessages(null);
        // The zero reset is sent directly, after the queue is cleared, so no pending frame can
        // follow it.
        ZGMicMessages.ZGMicData micData = new ZGMicMessages.ZGMicData();
        micData.setFft(new byte[0]);
        micData.setLight(0L);
        flutterMicApi.onMicDataUpdate(micData, v0 -> {

        });
    }
}
