/*
 * Decodes device frames that each arrive whole in one onBytes call, with no buffering across
 * calls. Header frames are posted as data with the byte at index 7 as their type. Frames whose
 * first byte is -127 are decoded directly as a state. parseState returns only the first decoded
 * state, guarded by the dataReady flag.
 */
package com.welrerio.wifi.COMM.transport;

import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.COMM.FramedDeviceClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.observer.StandardCommandPackage;

import java.util.Arrays;

public class EncryptedTransport extends FramedDeviceClient implements BaseDeviceClient.DataListener {
    public EncryptedTransport(String deviceId, BaseDeviceInfo deviceInfo) {
        super(deviceId, deviceInfo);
        addListener(this);
    }

    @Override
    protected DeviceState parseState(byte[] bytes) {
        if (this.dataReady) {
            return null;
        }
        byte[] payload = bytes;
        // If the header is present but no payload comes back, the raw bytes are decoded instead.
        if (StandardCommandPackage.startsWithHeader(bytes)) {
            byte[] payload2 = StandardCommandPackage.extractPayload(bytes);
            payload = payload2 != null ? payload2 : bytes;
        }
        DeviceState state = ProtocolCodec.StateDecoder.decode(payload, false);
        if (state != null) {
            this.dataReady = true;
        }
        return state;
    }

    @Override
    public synchronized void onBytes(byte[] bs, int size) {
        ConnectionCallback callback = getCallback();
        // A null buffer, a missing callback or an empty read drops the chunk.
        if (bs != null && callback != null && size > 0) {
            // Only the first size bytes are kept.
            final byte[] data = Arrays.copyOf(bs, size);
            if (StandardCommandPackage.startsWithHeader(data)) {
                byte[] payload = StandardCommandPackage.extractPayload(data);
                if (payload != null) {
                    postData(payload, data[7]);
                }
            } else if (data[0] == -127) {
                DeviceState state = ProtocolCodec.StateDecoder.decode(data, false);
                if (state != null) {
                    postState(state);
                }
            }
        }
    }
}
