package com.welrerio.wifi.COMM.Protocol;

import android.graphics.Color;

/**
 * The unite command: one 13-byte frame that sets power, colour or white, reaching it over a fade
 * and after a delay.
 */
public class PowerCommandBuilder {

    /**
     * 3B, the type, hue, saturation and value, colour temperature and white brightness (one byte
     * each, as given), the fade in 10 ms steps (three bytes), the delay in seconds (two bytes) and
     * the checksum. Types: A1 hue, saturation and value; A2 hue and saturation; B1 to B6 white;
     * C1 both; 0x23 on, 0x24 off and 0x25 toggle (CommandPackagePowerOverDuraion.PowerType). For
     * example a 30 s fade is 3000 steps and a delay of 3600 s fits the two bytes.
     */
    public static byte[] buildUniteCommand(int type, int hue, int saturation, int value, int colorTemp, int whiteBrightness, int duration, int delay) {
        return ProtocolCodec.withChecksum(0x3B, type, hue, saturation, value, colorTemp, whiteBrightness,
                duration >> 16, duration >> 8, duration, delay >> 8, delay);
    }

    /**
     * The colour as a type A1 unite command, with no delay. Hue is sent as a percent of the circle,
     * saturation and value as percent; duration is in 10 ms steps.
     */
    public static byte[] buildColorCommand(int color, int duration) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return buildUniteCommand(0xA1, ProtocolCodec.percent(hsv[0] / 360f), ProtocolCodec.percent(hsv[1]),
                ProtocolCodec.percent(hsv[2]), 0, 0, duration, 0);
    }
}
