package com.welrerio.wifi.COMM.Protocol;

/**
 * Extended commands: E0, a second opcode and the values, with no end byte and no checksum, the
 * form of the E0 0C query that ElectrificationReactionController reads the power-on mode with.
 */
public class CommandBuilder {

    /**
     * E0 0C, the power-on mode and 1 when the last state is remembered (0 otherwise). The reply to
     * the E0 0C query carries the same two values at bytes 2 and 3.
     */
    public static byte[] buildPowerOnModeCommand(int mode, boolean memory) {
        return new byte[]{(byte) 0xE0, 0x0C, (byte) mode, (byte) (memory ? 1 : 0)};
    }

    /**
     * E0 62 and the IC type: the wiring frame for BLE devices, which carries no RGB order.
     */
    public static byte[] buildWiringCommand(byte icType) {
        return new byte[]{(byte) 0xE0, 0x62, icType};
    }
}
