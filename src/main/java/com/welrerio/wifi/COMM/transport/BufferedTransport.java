/*
 * Rebuilds device frames from byte chunks that may split a frame or hold several, checks each
 * frame and hands it on. onBytes appends to pendingFrame until FrameBuffer reports a whole frame.
 * It then drops frames that are invalid or fail the checksum. Header frames are posted as data
 * with their type, and frames in the empty form are decoded as a device state. parseState decodes
 * a single frame and returns only the first state, using the dataReady flag from
 * FramedDeviceClient.
 */
package com.welrerio.wifi.COMM.transport;

import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.COMM.FramedDeviceClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.observer.StandardCommandPackage;

import java.util.Arrays;

/**
 * Collects incoming bytes into complete frames before decoding them.
 */
public class BufferedTransport extends FramedDeviceClient implements BaseDeviceClient.DataListener {
    /**
     * Bytes received so far for the frame being assembled; null between frames and reset after any
     * drop or error.
     */
    private FrameBuffer pendingFrame;

    public BufferedTransport(String deviceId, BaseDeviceInfo deviceInfo) {
        super(deviceId, deviceInfo);
        addListener(this);
    }

    @Override
    protected DeviceState parseState(byte[] bytes) {
        // Only the first decoded state is returned; once dataReady is set, every call returns
        // null.
        if (this.dataReady) {
            return null;
        }

        // Works on the bytes given, not on pendingFrame, so the argument must already hold a whole
        // frame.
        FrameBuffer bufferedFrame = new FrameBuffer(bytes);
        if (!bufferedFrame.isComplete()) {
            return null;
        }

        if (!bufferedFrame.isValidFrame())
            return null;

        if (!bufferedFrame.hasFullFrame())
            return null;

        byte[] payload = StandardCommandPackage.extractPayload(bufferedFrame.getBytes());
        DeviceState state = ProtocolCodec.StateDecoder.decode(payload, false);
        if (state != null) {
            this.dataReady = true;
        }
        return state;
    }

    @Override
    public synchronized void onBytes(byte[] bs, int size) {
        if (bs == null || bs.length == 0)
            return;

        try {
            // Keeps only the first size bytes, since the array passed in may be longer than the
            // data read.
            byte[] data = Arrays.copyOf(bs, size);
            if (this.pendingFrame == null) {
                this.pendingFrame = new FrameBuffer(data);
            } else {
                pendingFrame.append(data);
            }

            // An incomplete frame keeps pendingFrame, so the next chunk is appended to it.
            if (!pendingFrame.isComplete())
                return;

            // An invalid frame discards everything buffered, including any bytes after it.
            if (!pendingFrame.isValidFrame()) {
                this.pendingFrame = null;
                return;
            }

            if (!pendingFrame.hasFullFrame())
                return;

            // The frame's last byte must equal the checksum of all its bytes before it.
            int checkSum = ProtocolCodec.checksum(pendingFrame.getBytes(), pendingFrame.getFrameLength() - 1);
            if (checkSum != pendingFrame.getLastByte()) {
                this.pendingFrame = null;
                return;
            }

            // With no callback, the frame is still consumed and dropped, so assembling the
            // following frames goes on as usual.
            ConnectionCallback callback = getCallback();
            byte[] frameBytes = pendingFrame.getBytes();
            if (callback != null) {
                if (StandardCommandPackage.startsWithHeader(frameBytes)) {
                    byte[] dataPayload = StandardCommandPackage.extractPayload(frameBytes);
                    postData(dataPayload, pendingFrame.getType());
                } else if (StandardCommandPackage.startsWithEmpty(frameBytes)) {
                    byte[] dataPayload = StandardCommandPackage.extractPayload(pendingFrame.getBytes());
                    DeviceState state = ProtocolCodec.StateDecoder.decode(dataPayload, false);
                    if (state != null) {
                        postState(state);
                    }
                }
            }

            // Bytes after the frame start the next one, which may be complete already.
            byte[] rest = Arrays.copyOfRange(frameBytes, pendingFrame.getFrameLength(), frameBytes.length);
            this.pendingFrame = null;
            if (rest.length > 0) {
                // Each recursive level handles one following frame; an incomplete remainder
                // becomes the new pendingFrame.
                onBytes(rest, rest.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception discards the buffer, so the next chunk starts a fresh frame.
            this.pendingFrame = null;
        }
    }
}
