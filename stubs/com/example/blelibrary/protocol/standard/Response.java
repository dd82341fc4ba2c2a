// Stands in for the unserved BLE library com.example.blelibrary: a reply of the standard protocol.
package com.example.blelibrary.protocol.standard;

/**
 * The module's reply: a JSON body read into T, or a raw body given as a hex string (T is then
 * String).
 */
public class Response<T> {
    private final T payload;

    public Response(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }
}
