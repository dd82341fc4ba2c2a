package com.welrerio.wifi.Device.enums;

/**
 * Which candle effect a device offers.
 */
public enum CandleSupportedType {
    CANDLE_SUPPORTED_TYPE_NONE,
}
