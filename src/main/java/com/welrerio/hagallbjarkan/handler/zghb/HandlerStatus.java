package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * A handler is RUNNING while its DisBoard runs and SHUTDOWN otherwise, which is also where it
 * starts.
 */
public enum HandlerStatus {
    RUNNING,
    SHUTDOWN
}
