package com.welrerio.hagallbjarkan.protocol.zgble;

import com.welrerio.hagallbjarkan.utils.ByteUtil;

import java.util.Arrays;

/**
 * A light's answer on the firmware update characteristic: [command][status][payload...], status 0
 * meaning ok. To a slice (command 2) the payload is the acknowledged sequence, high byte first.
 */
public class OTAResponse {

    private final int command;

    private final int status;

    private final byte[] payload;

    private OTAResponse(int command, int status, byte[] payload) {
        this.command = command;
        this.status = status;
        this.payload = payload;
    }

    /**
     * A notification shorter than two bytes reads as a failed answer with no payload.
     */
    public static OTAResponse parse(byte[] value) {
        if (value.length < 2) {
            return new OTAResponse(value.length == 0 ? 0 : value[0] & 0xFF, -1, new byte[0]);
        }
        return new OTAResponse(value[0] & 0xFF, value[1] & 0xFF, Arrays.copyOfRange(value, 2, value.length));
    }

    public boolean isOk() {
        return status == 0;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "OTAResponse{command=" + command + ", status=" + status + ", payload=" + ByteUtil.bytesToHexString(payload) + "}";
    }
}
