package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

/**
 * Completes the future of the current update step with the next answer on the update
 * characteristic. Each step sets a new future before it writes.
 */
public class ZGOTAReceiveCallback implements ReceiveCallback {

    private volatile ResultFuture<OTAResponse> resultFuture;

    public void setResultFuture(ResultFuture<OTAResponse> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public void onCharacteristicChanged(UUID characteristicUuId, byte[] value) {
        ResultFuture<OTAResponse> future = resultFuture;
        if (future != null && Service.OTA_READ_UUID.equals(characteristicUuId)) {
            future.setValue(OTAResponse.parse(value));
        }
    }
}
