package com.welrerio.wifi.activity.NewSymphony.view.widget;

import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Device.capability.SymphonyDevice;

/**
 * Collects from a symphony strip what a colour frame for it needs: how many LEDs the strip has.
 */
public class SymphonyParamsBuilder {
    private final SymphonyDevice device;

    public SymphonyParamsBuilder(SymphonyDevice device) {
        this.device = device;
    }

    /**
     * The strip's parameters now; the LED count is 0 while it was never set.
     */
    public SymphonyParams build() {
        int ledCount = device instanceof DeviceCalibrationInfo ? ((DeviceCalibrationInfo) device).getLedCount() : 0;
        return new SymphonyParams(ledCount);
    }

    /**
     * The parameters of one symphony strip.
     */
    public static class SymphonyParams {
        public final int ledCount;

        public SymphonyParams(int ledCount) {
            this.ledCount = ledCount;
        }
    }
}
