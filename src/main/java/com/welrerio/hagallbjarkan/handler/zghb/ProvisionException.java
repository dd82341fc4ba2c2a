package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * A failed provisioning, with the code reported to the app.
 */
public class ProvisionException extends RuntimeException {

    /**
     * No GATT link to the device could be made.
     */
    public static final int CONNECT_FAILED = -2;

    /**
     * The device did not answer in time.
     */
    public static final int TIMEOUT = -3;

    private final int code;

    public ProvisionException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
