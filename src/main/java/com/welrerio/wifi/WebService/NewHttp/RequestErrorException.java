package com.welrerio.wifi.WebService.NewHttp;

/**
 * A failed server request: the server's error code (or -1 when the server could not be reached)
 * and a message fit to show the user.
 */
public class RequestErrorException extends RuntimeException {
    private final int errorCode;

    public RequestErrorException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
