/*
 * Captures 16-bit mono audio at 44100 Hz on its own thread. start2 launches run, which opens the
 * microphone and loops while running is set: it reads a byte buffer and then a short buffer, runs
 * the shorts through FftFactory and passes the raw bytes with the band levels to the listener.
 * stop clears the flag and waits for the thread; release also frees any recorder still held.
 */
package com.welrerio.welrerio_microphone.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.welrerio.welrerio_microphone.plugin.SampleConverter;

import java.util.List;

public class AudioRecorder implements Runnable {

    private static final int SAMPLE_RATE = 44100;

    private final AudioListener listener;
    private Thread thread;
    /**
     * Volatile because stop writes it on the caller's thread while the capture loop reads it.
     */
    private volatile boolean running;

    private AudioRecord audioRecord = null;
    private int bufferSize = 0;

    int totalRead = 0;

    private FftFactory fftFactory;

    public AudioRecorder(AudioListener listener) {
        this.fftFactory = new FftFactory();

        this.listener = listener;
        bufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    private void processBuffer(byte[] data, byte[] bytes) {
        var res = fftFactory.process(bytes);
        listener.onAudioData(data, res);
    }

    public boolean isRunning() {
        return running;
    }

    public void release() {
        stop();
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    public void start2() {
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        Log.i("Welrerio", "stop: ");
        try {
            // Recording stops before the flag is cleared; join then blocks the caller until run
            // returns.
            if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (running) {
                running = false;
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[bufferSize];
        short[] buffer2 = new short[bufferSize];
        int toRead = bufferSize;

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();

            while (running) {
                // Each read consumes new samples, so the raw bytes and the shorts given to the
                // spectrum come from back-to-back stretches of audio.
                var read1 = audioRecord.read(buffer, 0, bufferSize);
                audioRecord.read(buffer2, 0, toRead);

                totalRead += read1;
                // buffer is refilled on the next pass, so a listener must copy whatever it keeps
                // beyond the call.
                this.processBuffer(buffer, SampleConverter.toBytes(buffer2));
            }
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        } catch (Throwable th) {
            Log.i("mic", "error: " + th.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            // Clearing the flag on failure lets isRunning report false and lets start2 launch a
            // new thread.
            running = false;
        }
    }

    public interface AudioListener {
        void onAudioData(byte[] data, List fftData);
    }
}
