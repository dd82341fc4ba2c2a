/*
 * Contract for blocking request-and-reply exchanges with a device, with optional timeouts and a
 * readiness check.
 */
package com.welrerio.wifi.COMM;

public interface SyncSender {
    byte[] sendRequest(byte[] data) throws Exception;

    byte[] sendWithTimeout(byte[] data, int timeout) throws Exception;


    boolean isDeviceReady(int i);

    void release();

    byte[] sendAndReceive(byte[] data, int timeout, int option) throws Exception;


    boolean checkReady(int i, int timeoutMs);
}
