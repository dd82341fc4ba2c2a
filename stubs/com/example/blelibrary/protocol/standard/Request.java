// Stands in for the unserved BLE library com.example.blelibrary: a request of the standard protocol.
package com.example.blelibrary.protocol.standard;

/**
 * An op code and a payload, which LegacyBleClient writes as one frame with the payload as JSON.
 */
public class Request<T> {
    private final int opCode;
    private final T payload;

    public Request(int opCode, T payload) {
        this.opCode = opCode;
        this.payload = payload;
    }

    public int getOpCode() {
        return opCode;
    }

    public T getPayload() {
        return payload;
    }
}
