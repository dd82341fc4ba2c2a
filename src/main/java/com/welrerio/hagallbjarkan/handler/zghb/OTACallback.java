package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * Progress of ZGHBDeviceHandler.startOTA: onProgress with 0 to 100 on the update thread, then
 * onComplete or onFailed on the main thread.
 */
public interface OTACallback {

    void onComplete();

    void onFailed(RuntimeException e);

    void onProgress(int percent);
}
