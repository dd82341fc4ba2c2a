package com.welrerio.wifi.LwlEventBus;

/**
 * The thread a subscriber method runs on.
 */
public enum ThreadMode {
    /**
     * The thread that posts the event.
     */
    POSTING,
    /**
     * The main thread; a post from another thread is handed over to it.
     */
    MAIN_THREAD
}
