/*
 * Simulates a Wi-Fi module reached over BLE. It owns a BleDeviceSide that offers one write and one
 * notify characteristic, and it advertises manufacturer data built from its protocol, MAC, product
 * id and network state. Each reassembled request is answered through the standard or the legacy op
 * table, chosen by protocol. Router and cloud settings the app writes land in volatile fields that
 * the state and network reports read back, so a test arranges routers beforehand and inspects ops,
 * routerSsid and cloud afterwards. Replies and pushes go out through send.
 */
package com.welrerio.testing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import cloudserver.CloudServer;
import common.utils.hex.HexUtil;
import devicestandin.LedControllerStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A LEDnet Wi-Fi module reached over BLE: it advertises as LEDNetWFDevice reads it, speaks the
 * frames of the BLE library replacement (GattLink) on service ff00, drives its LED through the LAN
 * device stand-in's driver, and joins a router in range when the app gives it that router's
 * password. Protocol 2 takes the standard op codes (NewBleDeviceApi), protocol 1 the legacy ones
 * (OldBleDeviceApi).
 */
public class BleModule implements BleDeviceSide.Peer {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final Gson GSON = new Gson();

    public final BleDeviceSide side;
    public final String mac;
    public final LedControllerStandIn driver;
    private final int protocol;
    private final int productId;
    private final int networkState;
    /** The op codes received, in order. */
    public final List<Integer> ops = new CopyOnWriteArrayList<>();
    /** Routers in range and their passwords. */
    public final Map<String, String> routers = new HashMap<>();
    public volatile String routerSsid;
    public volatile String routerPassword;
    public volatile JsonObject cloud;
    /** The cloud server its cloud settings point it at; it links there once it reports the cloud reached. */
    public volatile CloudServer server;
    /** Network reports, after the join, that still show the cloud out of reach. */
    public volatile int cloudDelay;
    /** While set, requests get no answer. */
    public volatile boolean silent;
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();

    public BleModule(String address, String mac, int protocol, int productId, int networkState) {
        this.mac = mac;
        this.protocol = protocol;
        this.productId = productId;
        this.networkState = networkState;
        this.driver = new LedControllerStandIn("127.0.0.190", 0, 0, mac, "AK001-ZJ2101", productId, 8);
        this.side = new BleDeviceSide(address, this).service(SERVICE, WRITE, NOTIFY);
    }

    /** The advertisement layout of LEDNetWFDevice, under company id 0xFFFF, BLE version 2. */
    public void advertise() {
        byte[] data = new byte[13];
        data[0] = (byte) protocol;
        // Byte 1 is the BLE version 2, bytes 2 to 7 are the six MAC bytes, bytes 8 and 9 are the
        // product id with the high byte first, and byte 12 is the network state.
        data[1] = 2;
        System.arraycopy(HexUtil.hexToBytes(mac), 0, data, 2, 6);
        data[8] = (byte) (productId >> 8);
        data[9] = (byte) productId;
        data[10] = 8;
        data[11] = 8;
        data[12] = (byte) networkState;
        side.advertise("LEDnet" + mac.substring(6), 0xFFFF, data);
    }

    /** Joined once the app gave it a router in range with that router's password. */
    public boolean joined() {
        // The router the app chose must be in routers with exactly the password it sent; an
        // unknown SSID looks up null and fails the match.
        return routerSsid != null && routerPassword != null && routerPassword.equals(routers.get(routerSsid));
    }

    @Override
    public void onWrite(BleDeviceSide device, UUID characteristic, byte[] packet) {
        // Each packet's first byte is a header, and the rest is appended to inbound until a packet
        // with the 0x80 bit set ends the message.
        inbound.write(packet, 1, packet.length - 1);
        if ((packet[0] & 0x80) == 0) {
            return;
        }
        byte[] message = inbound.toByteArray();
        inbound.reset();
        // The message layout matches what send builds: byte 0 is the op, byte 1 the sequence, byte
        // 2 the raw flag, bytes 3 and 4 the body length, and the body starts at byte 5.
        int op = message[0] & 0xFF;
        ops.add(op);
        byte[] body = Arrays.copyOfRange(message, 5, message.length);
        String text = new String(body, StandardCharsets.UTF_8);
        Object reply = protocol == 2 ? standard(op, body, text) : legacy(op, text);
        // Sequence 0 marks a message that expects no answer, so nothing is sent even when a reply
        // was built; while silent is set, no reply goes out.
        if (reply != null && message[1] != 0 && !silent) {
            send(op, message[1] & 0xFF, reply);
        }
    }

    private Object standard(int op, byte[] body, String text) {
        switch (op) {
            case 1:
                return router("s", "a");
            case 3:
                return state();
            case 4:
                // Op 4 stores the router the app picked; the returned state is 4 if that joins a
                // listed router, else 5.
                JsonObject param = GSON.fromJson(text, JsonObject.class);
                routerSsid = param.get("ssid").getAsString();
                routerPassword = param.get("password").getAsString();
                return state();
            case 5:
                cloud = GSON.fromJson(text, JsonObject.class);
                return "ok";
            case 7:
                return network();
            case 9:
                return "ok";
            case 10:
                // Op 10 passes the body to the driver and returns its answer as raw bytes, or an
                // empty array when the driver has none.
                byte[] answer = driver.answer(body);
                return answer == null ? new byte[0] : answer;
            case 11:
                driver.answer(body);
                // Op 11 gets no reply of its own; instead the driver's new state is pushed as op
                // 12 with sequence 0.
                send(12, 0, driver.getState());
                return null;
            default:
                return null;
        }
    }

    private Object legacy(int op, String text) {
        switch (op) {
            case 1:
                cloud = GSON.fromJson(text, JsonObject.class);
                return "ok";
            case 3:
                JsonObject control = GSON.fromJson(text, JsonObject.class);
                // The legacy control message carries the command as hex text in a JSON field, and
                // the driver's answer replaces it in the same object.
                byte[] answer = driver.answer(HexUtil.hexToBytes(control.get("hex").getAsString()));
                control.addProperty("hex", answer == null ? "" : HexUtil.bytesToHex(answer));
                return control;
            case 4:
                return network();
            case 5:
                JsonObject params = GSON.fromJson(text, JsonObject.class);
                byte[] ssid = GSON.fromJson(params.get("ssid"), byte[].class);
                routerSsid = new String(ssid, StandardCharsets.UTF_8);
                routerPassword = params.get("password").getAsString();
                return state();
            case 6:
                return router("ssid", "authMode");
            case 8:
                return "ok";
            default:
                return null;
        }
    }

    private Map<String, Object> state() {
        Map<String, Object> state = new HashMap<>();
        // The state is 2 before any router is chosen, 4 once joined, and 5 when the chosen router
        // or password does not match.
        state.put("state", routerSsid == null ? 2 : joined() ? 4 : 5);
        return state;
    }

    private Map<String, Object> network() {
        Map<String, Object> info = new HashMap<>();
        info.put("LANcode", joined() ? 0 : 1);
        // cloudDelay counts down only on reports made after joining with cloud settings, and the
        // cloud shows as reached once the count is zero or below; with cloudDelay 2 there are two
        // reports with WANcode 1, then 0.
        boolean online = joined() && cloud != null && cloudDelay-- <= 0;
        if (online && server != null) {
            server.link(mac, "");
        }
        info.put("WANcode", online ? 0 : 1);
        info.put("MAC", mac);
        info.put("MID", "AK001-ZJ2101");
        // Lver is the product id as two hex digits followed by _08; for example, product 0x33
        // gives 33_08.
        info.put("Lver", String.format("%02X_08", productId));
        info.put("MACID", mac);
        return info;
    }

    private Object router(String ssidKey, String authKey) {
        Map<String, Object>[] list = new Map[routers.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : routers.entrySet()) {
            list[i] = new HashMap<>();
            list[i].put(ssidKey, entry.getKey());
            list[i++].put(authKey, entry.getValue().isEmpty() ? 0 : 4);
        }
        return list;
    }

    /** One message, raw when body is bytes, else JSON, cut into packets that fit the MTU. */
    public void send(int op, int seq, Object body) {
        boolean raw = body instanceof byte[];
        byte[] bytes = raw ? (byte[]) body : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[5 + bytes.length];
        message[0] = (byte) op;
        message[1] = (byte) seq;
        message[2] = (byte) (raw ? 1 : 0);
        message[3] = (byte) (bytes.length >> 8);
        message[4] = (byte) bytes.length;
        System.arraycopy(bytes, 0, message, 5, bytes.length);
        // Four bytes of the MTU are left unused per packet; with the default MTU of 23, each
        // packet carries 19 message bytes after its one-byte header.
        int part = side.mtu - 4;
        for (int offset = 0, index = 0; offset < message.length; offset += part, index++) {
            int length = Math.min(part, message.length - offset);
            byte[] packet = new byte[1 + length];
            // The header is the packet index modulo 128, with 0x80 added on the last packet; this
            // is the same framing onWrite expects from the app.
            packet[0] = (byte) (index % 128 | (offset + length == message.length ? 0x80 : 0));
            System.arraycopy(message, offset, packet, 1, length);
            side.notify(NOTIFY, packet);
        }
    }
}
