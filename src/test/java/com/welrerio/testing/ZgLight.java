package com.welrerio.testing;

import common.utils.hex.HexUtil;
import devicestandin.LedControllerStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * A ZG BLE light as the hagallbjarkan library reaches it: it advertises the manufacturer data
 * ZGHBDevice reads (chip 0x33, firmware 4, flag 1, updates allowed), takes command frames on
 * service ffff (layout in ZGHBWriteUtils) and answers on ff02, drives its LED through the LAN
 * device stand-in's driver, and takes a firmware image on service fe00: command 1 starts, command
 * 2 slices are acknowledged by sequence, command 3 carries the image's CRC-32, which it checks.
 * <p>
 * Commands: 10 is a request whose reply (type 10) is the LED's answer, {"payload": hex}; 11 drives
 * the LED and the light then pushes its state on type 12; 13 asks for its network; any other
 * command is answered with its own data under its own type.
 */
public class ZgLight implements BleDeviceSide.Peer {
    public static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_WRITE = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_READ = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");

    public final BleDeviceSide side;
    public final LedControllerStandIn driver;
    private final int productId;
    /** Each whole frame received: sequence, command, data length. */
    public final List<int[]> frames = new CopyOnWriteArrayList<>();
    /** While set, nothing is answered. */
    public volatile boolean silent;
    /** The firmware image as received, slice by slice. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public volatile boolean imageAccepted;
    private int nextSlice;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public ZgLight(String address, int productId) {
        this.productId = productId;
        this.driver = new LedControllerStandIn("127.0.0.190", 0, 0, address.replace(":", ""), "ZG-BL", 0x04, 8);
        this.side = new BleDeviceSide(address, this).service(SERVICE, WRITE, READ).service(OTA_SERVICE, OTA_WRITE, OTA_READ);
    }

    public void advertise() {
        side.advertise("ZG" + productId, 0x1A33, new byte[]{1, 0, 5, (byte) (productId >> 8), (byte) productId, 4, 1, 8, 0, 0, 0, 1, 0});
    }

    @Override
    public synchronized void onWrite(BleDeviceSide device, UUID characteristic, byte[] value) {
        if (OTA_WRITE.equals(characteristic)) {
            ota(value);
            return;
        }
        if (value[3] == 0) {
            frame.reset();
        }
        frame.write(value, 4, value.length - 4);
        if ((value[3] & 0xFF) + 1 < (value[2] & 0xFF)) {
            return;
        }
        byte[] data = frame.toByteArray();
        frames.add(new int[]{value[0] & 0xFF, value[1] & 0xFF, data.length});
        if (silent) {
            return;
        }
        switch (value[1]) {
            case 10:
                byte[] answer = driver.answer(data);
                reply(value[0], 10, payload("\"" + HexUtil.bytesToHex(answer == null ? new byte[0] : answer) + "\""));
                break;
            case 11:
                driver.answer(data);
                reply(0, 12, payload("\"" + HexUtil.bytesToHex(driver.getState()) + "\""));
                break;
            case 13:
                reply(value[0], 13, payload("{\"ssid\":\"HomeNet\",\"ip\":\"127.0.0.190\"}"));
                break;
            default:
                reply(value[0], value[1], data);
        }
    }

    private static byte[] payload(String json) {
        return ("{\"payload\":" + json + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** A frame of the given type, cut into packets that fit the MTU. */
    public void reply(int seq, int type, byte[] data) {
        int chunk = side.mtu - 3 - 4;
        int total = Math.max(1, (data.length + chunk - 1) / chunk);
        for (int index = 0; index < total; index++) {
            byte[] part = Arrays.copyOfRange(data, index * chunk, Math.min(data.length, (index + 1) * chunk));
            byte[] packet = ByteBuffer.allocate(4 + part.length).put((byte) seq).put((byte) type)
                    .put((byte) total).put((byte) index).put(part).array();
            side.notify(READ, packet);
        }
    }

    private void ota(byte[] value) {
        if (silent) {
            return;
        }
        switch (value[0]) {
            case 1:
                image.reset();
                nextSlice = 0;
                side.notify(OTA_READ, new byte[]{1, 0});
                break;
            case 2:
                int seq = (value[1] & 0xFF) << 8 | value[2] & 0xFF;
                if (seq == nextSlice) {
                    image.write(value, 3, value.length - 3);
                    nextSlice++;
                }
                side.notify(OTA_READ, new byte[]{2, 0, (byte) ((nextSlice - 1) >> 8), (byte) (nextSlice - 1)});
                break;
            case 3:
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                imageAccepted = (int) crc.getValue() == ByteBuffer.wrap(value, 1, 4).getInt();
                side.notify(OTA_READ, new byte[]{3, (byte) (imageAccepted ? 0 : 1)});
                break;
            default:
        }
    }
}
