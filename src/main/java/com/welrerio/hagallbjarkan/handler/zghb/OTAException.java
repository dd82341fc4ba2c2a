package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * Why a firmware update stopped: the link, or the step of the update that failed.
 */
public class OTAException extends RuntimeException {

    public static final OTAException DISCONNECT = new OTAException("OTA connection failed.");

    public static final OTAException STEP_ONE_FAILED = new OTAException("OTA start failed.");

    public static final OTAException STEP_TWO_FAILED = new OTAException("OTA transfer failed.");

    public static final OTAException STEP_THREE_FAILED = new OTAException("OTA check failed.");

    public OTAException(String message) {
        super(message);
    }
}
