package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Switches the devices over a fade, or after a delay, with the unite command
 * (PowerCommandBuilder.buildUniteCommand).
 */
public class CommandPackagePowerOverDuraion extends CommandPackage {

    /**
     * duration is the fade in 10 ms steps and delay the wait in seconds. ActivityTabBase sends a
     * slow switch as 100 steps a second with no delay, and a delayed switch as a 2 s fade (200)
     * after the chosen seconds.
     */
    public CommandPackagePowerOverDuraion(ArrayList<BaseDeviceInfo> devices, PowerType powerType, int duration, int delay) {
        super(devices, PowerCommandBuilder.buildUniteCommand(powerType.getValue(), 0, 0, 0, 0, 0, duration, delay));
    }

    /**
     * Fades on or off over the given seconds, starting at once; 10 s gives 1000 steps.
     */
    public CommandPackagePowerOverDuraion(ArrayList<BaseDeviceInfo> devices, boolean on, float seconds) {
        this(devices, on ? PowerType.PowerType_PowerON : PowerType.PowerType_PowerOFF, Math.round(seconds * 100), 0);
    }

    /**
     * The unite command type for each power action: on and off use the state's power bytes, and
     * toggle the next value.
     */
    public enum PowerType {
        PowerType_PowerON(0x23),
        PowerType_PowerOFF(0x24),
        PowerType_PowerSwitch(0x25);

        private final int value;

        PowerType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
