package com.welrerio.wifi.COMM.Protocol;

/**
 * Blocking requests to one device: send a frame over its local connection (or the server) and
 * wait for the reply. Its members use ConnectionManager, the TCP client and Result2, and join with
 * them.
 */
public class DeviceProtocol {
}
