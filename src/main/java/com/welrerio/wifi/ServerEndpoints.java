/*
 * Holds the HTTP API root and the server addresses as non-final public statics. Each address is
 * one comma-separated string of protocol, port and host.
 */
package com.welrerio.wifi;

public class ServerEndpoints {
    /**
     * http server root api url.
     */
    public static String appBaseUrl = "http://app.lighting.example/app/";

    public static String ra8816Address = "TCP,8816,ra8816.lighting.example";
    public static String ra8815Address = "TCP,8815,ra8815.lighting.example";
    public static String mhb8805Address = "TCP,8805,mhb8805.lighting.example";
    public static String mhc8806Address = "TCP,8806,mhc8806.lighting.example";
}
