/*
 * Serves devices below LED version 7, as chosen by TransportFactory. Each read chunk goes to the
 * callback as raw data and, when it decodes, also as a device state. Both deliveries are posted to
 * the main thread in that order. The probe is the state query from ProtocolCodec. parseState
 * returns only the first decoded state until closeConnection clears the flag.
 */
package com.welrerio.wifi.COMM.transport;

import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import java.util.Arrays;

public class LegacyTransport extends BaseDeviceClient implements BaseDeviceClient.DataListener {
    /**
     * Main-thread handler for callback deliveries; closeConnection empties its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once parseState decodes a state; later calls return null until closeConnection resets
     * it.
     */
    private boolean responded2 = false;

    private void postDataReceived(final ConnectionCallback callback, final byte[] dataBytes, final int size) {
        this.handler.post(new Runnable() {
            public void run() {
                callback.onDataReceived(LegacyTransport.this, dataBytes, size);
            }
        });
    }

    private void postStateRefreshed(final ConnectionCallback callback, final DeviceState deviceState) {
        this.handler.post(new Runnable() {
            public void run() {
                callback.onStateRefreshed(LegacyTransport.this, deviceState);
            }
        });
    }

    @Override
    protected byte[] buildProbe() {
        return ProtocolCodec.buildStateQuery();
    }

    @Override
    public void closeConnection() {
        // Drops callbacks still queued, so nothing is delivered after the connection closes.
        this.handler.removeCallbacksAndMessages(null);
        this.responded2 = false;
        super.closeConnection();
    }

    @Override
    protected int getReplyLength() {
        return 0;
    }

    @Override
    public void onBytes(byte[] data, int size) {
        ConnectionCallback callback = getCallback();
        // Null or empty reads and a missing callback are ignored.
        if (callback != null && data != null && size > 0) {
            // Raw data is posted before the decoded state, so receivers see the data first.
            postDataReceived(callback, data, size);
            DeviceState state = ProtocolCodec.StateDecoder.decode(Arrays.copyOf(data, size), false);
            if (state != null) {
                postStateRefreshed(callback, state);
            }
        }
    }

    @Override
    protected DeviceState parseState(byte[] data) {
        if (this.responded2) {
            return null;
        }
        DeviceState state = ProtocolCodec.StateDecoder.decode(data, false);
        if (state != null) {
            this.responded2 = true;
        }
        return state;
    }

    public LegacyTransport(String deviceId, BaseDeviceInfo deviceInfo) {
        super(deviceId, deviceInfo);
        addListener(this);
    }
}
