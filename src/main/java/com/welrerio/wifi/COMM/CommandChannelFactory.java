package com.welrerio.wifi.COMM;

/**
 * Builds the request channel for a device client.
 */
public class CommandChannelFactory {

    /**
     * Framed clients go through SyncDataSender. Any other client gets a host-only
     * LedCommandRequest, which opens its own TCP connection in checkReady.
     */
    public static SyncSender createChannel(BaseDeviceClient client) {
        if (client instanceof FramedDeviceClient) {
            return new SyncDataSender((FramedDeviceClient) client);
        }
        return new LedCommandRequest(client.getHost());
    }
}
