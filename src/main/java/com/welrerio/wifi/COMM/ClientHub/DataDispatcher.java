package com.welrerio.wifi.COMM.ClientHub;

import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Shared hub for data frames that the device connections receive. Blocking senders
 * (SyncDataSender, RxCommandSender) register a filter before they send and remove it once their
 * reply has come or the wait has ended.
 */
public class DataDispatcher {
    private static final DataDispatcher instance = new DataDispatcher();

    /**
     * Filters in the order they were added.
     */
    private final ArrayList<ResponseFilter> filters = new ArrayList<>();

    public static DataDispatcher getInstance() {
        return instance;
    }

    public void addFilter(ResponseFilter filter) {
        synchronized (filters) {
            filters.add(filter);
        }
    }

    /**
     * A filter that is not registered, or null, is ignored.
     */
    public void removeFilter(ResponseFilter filter) {
        synchronized (filters) {
            filters.remove(filter);
        }
    }

    /**
     * Offers a frame that client received to the filters in the order they were added, until one
     * takes it. A filter may remove itself while the frame is offered.
     */
    public void dispatch(BaseDeviceClient client, byte[] data, int sequence) {
        ArrayList<ResponseFilter> current;
        synchronized (filters) {
            current = new ArrayList<>(filters);
        }
        for (ResponseFilter filter : current) {
            if (filter.onFrameReceived(client.getDeviceInfo(), data, sequence)) {
                return;
            }
        }
    }

    /**
     * Decides whether a received frame is the reply it waits for. sequence is the frame's byte 7
     * as FramedDeviceClient.postData passes it on, which is the value sendData returned for the
     * request. Returning true takes the frame, so later filters do not see it.
     */
    public static abstract class ResponseFilter {
        public abstract boolean onFrameReceived(BaseDeviceInfo deviceInfo, byte[] data, int sequence);
    }
}
