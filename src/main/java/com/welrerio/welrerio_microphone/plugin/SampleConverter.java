package com.welrerio.welrerio_microphone.plugin;

/**
 * Conversions between 16-bit little-endian PCM bytes, samples and FFT input.
 */
public class SampleConverter {

    /**
     * FftFactory's A-weighting window covers 1024 bins of 44100 / 2048 Hz, so one FFT takes at
     * most 2048 samples.
     */
    private static final int MAX_FFT_SAMPLES = 2048;

    public static byte[] toBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /**
     * Two bytes make one sample, low byte first. An odd trailing byte is dropped.
     */
    public static short[] toShorts(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8));
        }
        return samples;
    }

    /**
     * The FFT input: the first samples, as many as the largest power of two that fits in both the
     * block and MAX_FFT_SAMPLES, at their raw 16-bit scale.
     */
    public static double[] toDoubles(short[] samples) {
        int count = Integer.highestOneBit(Math.min(samples.length, MAX_FFT_SAMPLES));
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = samples[i];
        }
        return values;
    }
}
