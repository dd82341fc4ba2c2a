package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Data.model.SymphonyMode;
import com.welrerio.wifi.Data.model.SymphonyStep;

import java.util.ArrayList;

/**
 * Frames for the symphony modes made of steps (Data.model.SymphonyMode). Each step is 10 bytes:
 * effect, speed, foreground R G B, background R G B, direction, 1 when sections are on.
 */
public class SymphonyProtocol {

    /**
     * 39, the number of steps, the steps, the end byte and the checksum.
     */
    public static byte[] buildModeCommand(SymphonyMode mode) {
        return ProtocolCodec.frame(0x39, false, stepValues(mode));
    }

    /**
     * The extended form for the newer strips (types 162 and 163): E0 39, the number of steps and
     * the steps, with no end byte and no checksum.
     */
    public static byte[] buildExtendedModeCommand(SymphonyMode mode) {
        int[] values = stepValues(mode);
        byte[] command = new byte[values.length + 2];
        command[0] = (byte) 0xE0;
        command[1] = 0x39;
        for (int i = 0; i < values.length; i++) {
            command[i + 2] = (byte) values[i];
        }
        return command;
    }

    private static int[] stepValues(SymphonyMode mode) {
        ArrayList<SymphonyStep> steps = mode.getSteps();
        int[] values = new int[1 + steps.size() * 10];
        values[0] = steps.size();
        for (int i = 0; i < steps.size(); i++) {
            SymphonyStep step = steps.get(i);
            int at = 1 + i * 10;
            values[at] = step.getEffectIndex();
            values[at + 1] = step.getSpeed();
            values[at + 2] = (step.getForegroundColor() >> 16) & 0xFF;
            values[at + 3] = (step.getForegroundColor() >> 8) & 0xFF;
            values[at + 4] = step.getForegroundColor() & 0xFF;
            values[at + 5] = (step.getBackgroundColor() >> 16) & 0xFF;
            values[at + 6] = (step.getBackgroundColor() >> 8) & 0xFF;
            values[at + 7] = step.getBackgroundColor() & 0xFF;
            values[at + 8] = step.getDirection();
            values[at + 9] = step.isSectionEnabled() ? 1 : 0;
        }
        return values;
    }
}
