package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.WriteFuture;

import java.util.UUID;

/**
 * Builds the frames a light takes and writes them.
 * <p>
 * A command frame goes to Service.WRITE_UUID, and the light answers with frames of the same layout
 * on Service.READ_UUID, the command byte then naming the reply type. A frame is cut into packets
 * of at most the connection's MTU, each one write:
 * <pre>
 * [0]   seq      the frame's sequence number, the same in each of its packets
 * [1]   command
 * [2]   total    number of packets of the frame (1 for a frame that fits one)
 * [3]   index    0 to total - 1
 * [4..] the next part of the data, up to MTU - 4 bytes
 * </pre>
 * A firmware update frame is [command][data...] in one write to Service.OTA_WRITE_UUID.
 */
public class ZGHBWriteUtils {

    public static final int HEADER_LENGTH = 4;

    /**
     * Blocks until every packet is written. With autoReply each write asks the light for a GATT
     * write response. Returns false when a write fails or the data needs more than 255 packets.
     */
    public static boolean write(byte seq, byte command, byte[] data, HBConnection connection, boolean autoReply) {
        byte[] bytes = data == null ? new byte[0] : data;
        int chunk = connection.getMtu() - HEADER_LENGTH;
        int total = Math.max(1, (bytes.length + chunk - 1) / chunk);
        if (total > 0xFF) {
            return false;
        }
        for (int index = 0; index < total; index++) {
            int offset = index * chunk;
            int length = Math.min(chunk, bytes.length - offset);
            byte[] packet = new byte[HEADER_LENGTH + length];
            packet[0] = seq;
            packet[1] = command;
            packet[2] = (byte) total;
            packet[3] = (byte) index;
            System.arraycopy(bytes, offset, packet, HEADER_LENGTH, length);
            if (!join(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, packet, autoReply))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null data sends the command byte alone. Update frames always ask for a write response.
     */
    public static boolean writeOTA(int command, byte[] data, HBConnection connection) {
        byte[] bytes = data == null ? new byte[0] : data;
        byte[] frame = new byte[1 + bytes.length];
        frame[0] = (byte) command;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        return join(connection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, frame, true));
    }

    private static boolean join(WriteFuture<Boolean> future) {
        Boolean written = future.join();
        return written != null && written;
    }
}
