package com.welrerio.wifi.WebService.Models;

/**
 * The envelope of every server answer: code 0 with the answer in data, or an error code with its
 * message. A token, when present, replaces the stored one.
 */
public class BaseResponse<T> {
    public int code;
    public String msg;
    public T data;
    public String token;

    public boolean isSuccess() {
        return code == 0;
    }
}
