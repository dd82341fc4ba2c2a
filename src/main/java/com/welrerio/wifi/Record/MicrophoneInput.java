package com.welrerio.wifi.Record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * Reads the microphone (44.1 kHz, mono, 16-bit PCM) on its own thread and hands each frame of
 * samples to the listener, on that thread. A new AudioRecord is opened by every start and closed
 * when the thread ends.
 */
public class MicrophoneInput implements Runnable {
    private static final String TAG = "MicrophoneInput";
    private static final int SAMPLE_RATE = 44100;

    private final Listener listener;
    private final int bufferSize;
    private Thread thread;
    private volatile boolean recording;

    public MicrophoneInput(Listener listener) {
        this.listener = listener;
        // In bytes; a frame holds half as many samples.
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Does nothing while recording, so a restart must call stop() first.
     */
    public synchronized void start() {
        if (recording) {
            return;
        }
        recording = true;
        thread = new Thread(this, TAG);
        thread.start();
    }

    /**
     * Ends the capture and waits until the thread has closed the AudioRecord.
     */
    public synchronized void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /**
     * Nothing outlives a capture, so releasing is stopping.
     */
    public void release() {
        stop();
    }

    @Override
    public void run() {
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
            short[] buffer = new short[bufferSize / 2];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    listener.processAudioFrame(Arrays.copyOf(buffer, read));
                }
            }
            audioRecord.stop();
        } catch (RuntimeException e) {
            // No permission or no microphone: the capture ends as if stopped.
            Log.e(TAG, "capture failed: " + e);
        } finally {
            recording = false;
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

    public interface Listener {
        /**
         * One frame of samples, in a new array each time.
         */
        void processAudioFrame(short[] samples);
    }
}
