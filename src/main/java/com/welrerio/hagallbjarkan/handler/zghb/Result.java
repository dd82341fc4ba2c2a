package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * The JSON a light sends in its replies, {"payload": ...}; for state replies the payload is the
 * state frame in hex.
 */
public class Result<T> {

    private T payload;

    public T getPayload() {
        return payload;
    }
}
