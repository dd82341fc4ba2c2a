package com.welrerio.wifi.flutter.bean;

import java.util.List;

/**
 * Sends the commands of the Flutter control pages to the devices over the channel each one takes.
 */
public interface FlutterCommandSender {

    /**
     * Sends or queues the commands. resultCallback hears whether the immediate ones went out.
     */
    void send(List<FlutterCommandWrap> wraps, SendCommandResult resultCallback);

    /**
     * Stops sending; queued commands are dropped and replies are no longer reported.
     */
    void destroy();

    /**
     * Hears the replies of the devices. protocol is the CommunicationChannels name the reply came
     * over, devId the device's MAC address.
     */
    interface ResponseListener {
        void onDeviceResponse(String protocol, String devId, byte[] data);
    }

    /**
     * The outcome of one send call.
     */
    interface SendCommandResult {
        void onError(int errorCode, String msg);

        void onSuccess();
    }
}
