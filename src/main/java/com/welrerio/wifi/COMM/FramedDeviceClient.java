/*
 * Specializes the device client for framed traffic. Every outgoing payload is wrapped by
 * StandardCommandPackage with a process-wide sequence byte, in the new or old format chosen by the
 * device's protocol info. sendData returns that sequence so callers can match the reply. postData
 * and postState hand frames and states to the callback on the main thread. FrameBuffer gathers
 * incoming bytes until a whole frame, sized by its length field, is present.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.observer.StandardCommandPackage;

public abstract class FramedDeviceClient extends BaseDeviceClient {
    /**
     * Static, so all framed clients draw from one counter; it wraps from 127 to -128.
     */
    private static byte sequence = 0;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    protected boolean dataReady = false;

    public FramedDeviceClient(String host, BaseDeviceInfo deviceInfo) {
        super(host, deviceInfo);
    }

    private void dispatchData(byte[] data, int sequence) {
        BaseDeviceClient.ConnectionCallback callback = getCallback();
        if (callback != null) {
            callback.onDataReceived(FramedDeviceClient.this, data, sequence);
        }
    }

    private void dispatchState(DeviceState state) {
        BaseDeviceClient.ConnectionCallback callback = getCallback();
        if (callback != null) {
            callback.onStateRefreshed(FramedDeviceClient.this, state);
        }
    }

    /**
     * Returns the value before incrementing, under the class lock, so two threads never get the
     * same step.
     */
    private static byte nextSequence() {
        synchronized (FramedDeviceClient.class) {
            return sequence++;
        }
    }

    /**
     * sequence is the frame's byte 7, by which DataDispatcher's filters match a reply to its
     * request; it goes to onDataReceived in place of the length.
     */
    protected void postData(final byte[] data, final int sequence) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FramedDeviceClient.this.dispatchData(data, sequence);
            }
        });
    }
    protected void postState(final DeviceState state) {
        mainHandler.post(() -> dispatchState(state));
    }

    @Override
    public void closeConnection() {
        // Drops dispatches still queued on the main thread, so no data or state callback fires
        // after closing.
        mainHandler.removeCallbacksAndMessages(null);
        dataReady = false;
        super.closeConnection();
    }

    @Override
    protected byte[] buildProbe() {
        // The last wrap argument is 2 for the new protocol and 1 otherwise, matching sendData;
        // missing protocol info falls back to the old query.
        if(getDeviceInfo().getProtocolInfo() != null && getDeviceInfo().getProtocolInfo().isNewProtocol()){
            return StandardCommandPackage.wrapCommand(ProtocolCodec.buildStateQuery(
                            getDeviceInfo().getProtocolInfo().isNewProtocol()),
                    1,
                    nextSequence(),
                    2);
        }else {
            return StandardCommandPackage.wrapCommand(ProtocolCodec.buildStateQuery(
                            false),
                    1,
                    nextSequence(),
                    1);
        }



    }

    @Override
    protected int getReplyLength() {
        // Zero makes the base receive path parse every incoming chunk at once instead of
        // accumulating.
        return 0;
    }

    @Override
    public int sendData(byte[] data) {
        byte seq = nextSequence();
        byte[] frame;
        if(getDeviceInfo().getProtocolInfo() != null && getDeviceInfo().getProtocolInfo().isNewProtocol()) {
            frame = StandardCommandPackage.wrapCommand(data, 1, seq, 2);
        }else {
            frame = StandardCommandPackage.wrapCommand(data, 1, seq, 1);
        }
        Log.i("lwj", "sendData: " + ByteUtil.bytesToHexString(frame));
        // The frame is sent only while connected, yet the sequence is returned either way; as an
        // int it is sign-extended, so the 129th call returns -128.
        super.sendData(frame);
        return seq;
    }

    public static class FrameBuffer {
        private byte[] buffer;

        public FrameBuffer(byte[] head) {
            buffer = head;
        }

        public void append(byte[] data) {
            // Copies into a new array on every append; the buffer may hold bytes beyond the first
            // frame.
            byte[] combined = new byte[buffer.length + data.length];

            System.arraycopy(buffer, 0, combined, 0, buffer.length);
            System.arraycopy(data, 0, combined, buffer.length, data.length);
            buffer = combined;
        }

        public boolean isComplete() {
            // More than 10 bytes means bytes 8 and 9 are present, so getFrameLength can be read.
            return buffer.length > 10;
        }

        public byte getLastByte() {
            // Only valid once hasFullFrame is true; otherwise the index runs past the buffer.
            return buffer[getFrameLength() - 1];
        }

        public int getFrameLength() {
            // Frame size is 11 plus the big-endian length in bytes 8 and 9; bytes 0x00, 0x05 give
            // 16.
            return 11 + (((buffer[8] & 0xFF) << 8) | (buffer[9] & 0xFF));
        }

        public byte[] getBytes() {
            return buffer;
        }

        public int getType() {
            return buffer[7];
        }

        public boolean hasFullFrame() {
            return buffer.length >= getFrameLength();
        }

        public boolean isValidFrame() {
            return StandardCommandPackage.startsWithEmpty(buffer) || StandardCommandPackage.startsWithHeader(buffer);
        }
    }
}
