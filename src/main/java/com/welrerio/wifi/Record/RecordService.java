package com.welrerio.wifi.Record;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Listens to the phone's microphone while a screen is bound to it. Each frame of sound is handed
 * to the bound screen's callback, on the recording thread, as a colour, a brightness from the
 * frame's loudness and the frame itself as bytes. The colour changes every two seconds
 * (RandomColorPicker). Recording starts with the first binding and stops when the last one goes.
 */
public class RecordService extends Service implements MicrophoneInput.Listener {
    /**
     * Correction at which the loudness maps 1:1 to brightness.
     */
    private static final float NEUTRAL_CORRECTION = 45f;

    private final RecordBinder binder = new RecordBinder();
    private final RandomColorPicker colorPicker = new RandomColorPicker();
    private MicrophoneInput microphone;
    private volatile AudioCallback audioCallback;
    private volatile int correction = (int) NEUTRAL_CORRECTION;

    public interface AudioCallback {
        /**
         * brightness runs 0..1; data holds the frame's samples, one byte each (the high byte).
         */
        void onAudioData(int color, float brightness, byte[] data);
    }

    public class RecordBinder extends Binder {
        public void setAudioCallback(AudioCallback callback) {
            audioCallback = callback;
        }

        /**
         * The sensitivity: 45 leaves the loudness scale as it is, 90 doubles it.
         */
        public void setCorrection(int value) {
            correction = value;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (microphone == null) {
            microphone = new MicrophoneInput(this);
        }
        colorPicker.startRandomColors();
        microphone.start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopRecording();
        return false;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private void stopRecording() {
        audioCallback = null;
        colorPicker.stopRandomColors();
        if (microphone != null) {
            microphone.stop();
        }
    }

    /**
     * The brightness is the frame's loudness on a 60 dB scale (silence below -60 dBFS gives 0,
     * full scale 1), times correction / 45, at most 1: -30 dBFS gives 0.5 at correction 45.
     */
    @Override
    public void processAudioFrame(short[] samples) {
        AudioCallback callback = audioCallback;
        if (callback == null || samples.length == 0) {
            return;
        }
        double sum = 0;
        byte[] data = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            sum += (double) samples[i] * samples[i];
            data[i] = (byte) (samples[i] >> 8);
        }
        double rms = Math.sqrt(sum / samples.length) / Short.MAX_VALUE;
        float level = rms <= 0 ? 0f : (float) Math.max(0, 1 + 20 * Math.log10(rms) / 60);
        float brightness = Math.min(1f, level * correction / NEUTRAL_CORRECTION);
        callback.onAudioData(colorPicker.getCurrentColor(), brightness, data);
    }
}
