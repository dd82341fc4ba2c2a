package com.welrerio.wifi.Device.feature;

/**
 * A device that says whether its colour channels are driven separately. Devices without it are
 * taken as multi-channel.
 */
public interface MultiChannelDevice {

    boolean isMultiChannel();
}
