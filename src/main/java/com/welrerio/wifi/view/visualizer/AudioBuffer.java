package com.welrerio.wifi.view.visualizer;

/**
 * A frame of audio levels for the visualizer: length signed byte samples of data starting at
 * offset.
 */
public class AudioBuffer {
    private final byte[] data;
    private final int offset;
    private final int length;

    public AudioBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    /**
     * Sample i of the frame, as a level from 0 to 1: the sample's distance from silence over 128.
     */
    public float getLevel(int i) {
        return Math.min(1f, Math.abs((float) data[offset + i]) / 128f);
    }
}
