package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Joins the packets a light notifies on Service.READ_UUID into frames (layout in ZGHBWriteUtils)
 * and hands each whole frame's data to the handler's subscribers of its type. A packet with index
 * 0 starts a new frame; one whose index does not follow the last is dropped with the frame so far.
 */
public class ZGHBReceiveCallback implements ReceiveCallback {

    private final BaseDevice device;

    private final BaseHandler handler;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    private int nextIndex = 0;

    public ZGHBReceiveCallback(BaseDevice device, BaseHandler handler) {
        this.device = device;
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(UUID characteristicUuId, byte[] value) {
        if (!Service.READ_UUID.equals(characteristicUuId) || value.length < ZGHBWriteUtils.HEADER_LENGTH) {
            return;
        }
        byte type = value[1];
        int total = value[2] & 0xFF;
        int index = value[3] & 0xFF;
        if (index == 0) {
            frame.reset();
            nextIndex = 0;
        }
        if (index != nextIndex) {
            frame.reset();
            nextIndex = 0;
            return;
        }
        frame.write(value, ZGHBWriteUtils.HEADER_LENGTH, value.length - ZGHBWriteUtils.HEADER_LENGTH);
        nextIndex++;
        if (nextIndex >= total) {
            byte[] payload = frame.toByteArray();
            frame.reset();
            nextIndex = 0;
            handler.dispatch(type, payload, device);
        }
    }
}
