// Stands in for the LED controller on the LAN (its Wi-Fi module and LED driver): a device, not a library.
package devicestandin;

import cloudserver.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One controller listening on the given address, for example 127.0.0.1 (127.0.0.2 and so on for
 * more devices, each on its own address with the same ports).
 * <p>
 * UDP (48899 on a real device): the discovery text "HF-A11ASSISTHREAD" is answered "ip,mac,model",
 * the model being the module id. "AT+NAME\r" is answered "+ok=value" from the values held, or
 * "+ERR=-2" for a name not held; "AT+NAME=value\r" stores the value and is answered "+ok". AT+Z
 * restarts the module, which drops its TCP connections, and AT+RELD restores the first values.
 * AT+UPURL=url?version=V...,code updates the firmware: AT+LVER then reports V.
 * "+ok", which opens command mode, gets no answer.
 * <p>
 * TCP (5577 on a real device): commands come bare, in the layouts of ProtocolCodec, or framed as
 * StandardCommandPackage wraps them (B0 B1 B2 B3, type, protocol, sequence, length, payload,
 * checksum). A query is answered in the form it came, a framed answer with the request's type,
 * protocol and sequence. Understood: the state query 81 8A 8B (with EA in front for extended
 * devices), the clock query 11 1A 1B, and the commands that change what they return: power 71,
 * colour and white 31, built-in mode 61, clock 10, the unite command 3B's power types, and the
 * timer list (21 sets the eight 7-byte slots, 22 2A 2B asks for them), a strip's built-in mode
 * 38, the digital clock light's brightness and volume, and a switch's channels (types 93 to 95,
 * whose state gives the channels' power as v1 to v4). Every command is kept, bare, in the order
 * received.
 * <p>
 * The music and microphone screens' commands are understood too: the colour 41 (when its flag is
 * set), the mode 42, the device microphone 73 (on and sensitivity) and its palette 74, which the
 * microphone query 72 answers with; and the unite command 3B's colour type A1.
 * <p>
 * The settings screens': the settings query 63 is answered with the Wi-Fi strength the module
 * reads (setWifiStrength) and the RGB sort that 66 sets, its other fields 0; the power-on mode E0
 * 0C mode memory is kept and the bare query E0 0C answered E0 0C mode memory, padded with zeros to
 * 11 bytes.
 * <p>
 * A strip's static colourful setting 3D (gradient, mode, speed, the number of stops, each stop's
 * R G B and position) is kept as it came (getStaticColorful).
 * <p>
 * With a router set (setRouter), the module restarted by AT+Z in station mode joins it only when
 * WSSSID names it and WSKEY carries its password; otherwise it is on no network and answers
 * nothing, over UDP or TCP.
 * <p>
 * With a cloud set (setCloud), the module restarted in station mode on its network with remote
 * access on (RMTEN "on...") links to it with its remote key, made at its first link: TCPLK then
 * reads "on" and RMTKEY that key. Restarted otherwise, it drops its link and TCPLK reads "off".
 */
public class LedControllerStandIn implements Closeable {
    public static final String DISCOVERY_TEXT = "HF-A11ASSISTHREAD";
    private static final byte[] FRAME_HEAD = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3};

    private final String address;
    private final int udpPort;
    private final int tcpPort;
    private final String macAddress;
    private final String moduleId;
    private final int deviceType;
    private final int ledVersion;

    private DatagramSocket udpSocket;
    private ServerSocket serverSocket;
    private final List<Socket> connections = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();
    private final Map<String, String> settings = new HashMap<>();

    private boolean on = true;
    private int mode = 0x61;
    private int speed = 0;
    private boolean micOn = false;
    private int micLevel = 0;
    private int musicMode = 0;
    private int[] palette = new int[0];
    private int red = 0xFF;
    private int green = 0xFF;
    private int blue = 0xFF;
    private int warm = 0;
    private int cold = 0;
    private int mask = 0xF0;
    private byte[] timers = new byte[56];
    private int temperature = 22;
    private int humidity = 45;
    private int brightness = 0x80;
    private int volume = 0x40;
    private final boolean[] channels = {true, true, true, true};
    private LocalDateTime clock = LocalDateTime.now();
    private Instant clockSetAt = Instant.now();
    private int wifiStrength = -60;
    private int sort = 0;
    private int powerOnMode = 0;
    private int powerOnMemory = 0;
    private int[] staticColorful = new int[0];
    private String routerSsid;
    private String routerPassword;
    private boolean offline;
    private CloudServer cloud;

    /**
     * deviceType and ledVersion are bytes 1 and 10 of the state reply; a ledVersion of 10 or more
     * makes the app frame its commands.
     */
    public LedControllerStandIn(String address, int udpPort, int tcpPort, String macAddress, String moduleId, int deviceType, int ledVersion) {
        this.address = address;
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
        this.macAddress = macAddress;
        this.moduleId = moduleId;
        this.deviceType = deviceType;
        this.ledVersion = ledVersion;
        restoreDefaults();
    }

    private void restoreDefaults() {
        settings.clear();
        settings.put("WMODE", "AP");
        settings.put("WAP", "LEDnet" + macAddress.substring(Math.max(0, macAddress.length() - 6)));
        settings.put("WAKEY", "OPEN,NONE");
        settings.put("LVER", String.format("%02X_%02X", deviceType, ledVersion));
        settings.put("MACID", macAddress);
        settings.put("RMTEN", "off");
        settings.put("TCPLK", "off");
        settings.put("RMTKEY", "");
    }

    /**
     * Starts listening on both ports.
     */
    public void start() throws IOException {
        udpSocket = new DatagramSocket(new InetSocketAddress(address, udpPort));
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, tcpPort));
        startThread("udp " + address, this::serveUdp);
        startThread("tcp " + address, this::acceptConnections);
    }

    private static void startThread(String name, Runnable body) {
        Thread thread = new Thread(body, "LedControllerStandIn " + name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        if (udpSocket != null) {
            udpSocket.close();
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
        dropConnections();
    }

    /**
     * Closes the TCP connections, as a device that restarts or loses its network does.
     */
    public void dropConnections() {
        synchronized (connections) {
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
    }

    /**
     * The commands received over TCP so far, bare.
     */
    public List<byte[]> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public synchronized String getSetting(String name) {
        return settings.get(name);
    }

    public synchronized void setSetting(String name, String value) {
        settings.put(name, value);
    }

    public synchronized boolean isOn() {
        return on;
    }

    /**
     * The reply to the microphone query 72: 72, multi, on, sensitivity, then with multi the mode
     * and 20 colours as R G B (0 where none is set), then the checksum.
     */
    public synchronized byte[] getMicState(boolean multi) {
        int[] values = new int[multi ? 65 : 4];
        values[0] = 0x72;
        values[1] = multi ? 1 : 0;
        values[2] = micOn ? 1 : 0;
        values[3] = micLevel;
        if (multi) {
            values[4] = musicMode;
            System.arraycopy(palette, 0, values, 5, palette.length);
        }
        return withChecksum(values);
    }

    /**
     * The 14-byte reply to the state query: 81, type, power (23 on, 24 off), mode, 0, speed, red,
     * green, blue, warm white, LED version, cold white, channel mask, checksum. The digital clock
     * light (type D1) gives its hour, minute, temperature, humidity, brightness, volume and unit
     * (0, Celsius) in place of mode to warm white.
     */
    public synchronized byte[] getState() {
        if (deviceType >= 0x93 && deviceType <= 0x95) {
            return withChecksum(0x81, deviceType, on ? 0x23 : 0x24, power(0), power(1), power(2), power(3), 0, 0, 0,
                    ledVersion, cold, mask);
        }
        if (deviceType == 0xD1) {
            LocalDateTime now = clock.plus(Duration.between(clockSetAt, Instant.now()));
            return withChecksum(0x81, deviceType, on ? 0x23 : 0x24, now.getHour(), now.getMinute(), temperature, humidity,
                    brightness, volume, 0, ledVersion, cold, mask);
        }
        return withChecksum(0x81, deviceType, on ? 0x23 : 0x24, mode, 0, speed, red, green, blue, warm, ledVersion, cold, mask);
    }

    /**
     * A switch channel's power byte, 23 on or 24 off.
     */
    private int power(int channel) {
        return channels[channel] ? 0x23 : 0x24;
    }

    /**
     * The eight timer slots held, 7 bytes each, as the timer query answers them.
     */
    public synchronized byte[] getTimers() {
        return timers.clone();
    }

    /**
     * The static colourful setting held: gradient (1 or 0), mode, speed, the number of stops, then
     * each stop's R, G, B and position in percent.
     */
    public synchronized int[] getStaticColorful() {
        return staticColorful.clone();
    }

    /**
     * What the digital clock light's sensors read.
     */
    public synchronized void setClimate(int temperature, int humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    /**
     * The signal of the router as the module reads it, in dBm.
     */
    public synchronized void setWifiStrength(int dbm) {
        wifiStrength = dbm;
    }

    /**
     * The Wi-Fi network within the module's reach and its password.
     */
    public synchronized void setRouter(String ssid, String password) {
        routerSsid = ssid;
        routerPassword = password;
    }

    /**
     * The cloud server the module's remote settings point it at.
     */
    public synchronized void setCloud(CloudServer cloud) {
        this.cloud = cloud;
    }

    /**
     * Whether the module restarted in station mode without joining the router set.
     */
    private boolean joinsNoNetwork() {
        if (routerSsid == null || !"STA".equals(settings.get("WMODE"))) {
            return false;
        }
        String[] key = String.valueOf(settings.get("WSKEY")).split(",", 3);
        return !routerSsid.equals(settings.get("WSSSID")) || key.length < 3 || !key[2].equals(routerPassword);
    }

    private synchronized boolean isOffline() {
        return offline;
    }

    private void serveUdp() {
        byte[] buffer = new byte[1024];
        while (!udpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(packet);
                String reply = answerText(new String(packet.getData(), 0, packet.getLength()).trim());
                if (reply != null) {
                    byte[] data = reply.getBytes();
                    udpSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized String answerText(String text) {
        if (offline) {
            return null;
        }
        if (text.equals(DISCOVERY_TEXT)) {
            return address + "," + macAddress + "," + moduleId;
        }
        if (!text.startsWith("AT+")) {
            return null;
        }
        String command = text.substring(3);
        int equals = command.indexOf('=');
        if (command.startsWith("UPURL=")) {
            // The firmware at url?version=V..., check code: the module takes it and reports V.
            Matcher version = Pattern.compile("[?&]version=([^&,]+)").matcher(command);
            if (!version.find()) {
                return "+ERR=-4\r\n\r\n";
            }
            settings.put("LVER", version.group(1));
            return "+ok=\r\n\r\n";
        }
        if (equals >= 0) {
            settings.put(command.substring(0, equals), command.substring(equals + 1));
            return "+ok\r\n\r\n";
        }
        if (command.equals("Z")) {
            dropConnections();
            offline = joinsNoNetwork();
            boolean linked = cloud != null && !offline && "STA".equals(settings.get("WMODE"))
                    && settings.get("RMTEN").startsWith("on");
            if (linked && settings.get("RMTKEY").isEmpty()) {
                settings.put("RMTKEY", UUID.randomUUID().toString().substring(0, 8));
            }
            settings.put("TCPLK", linked ? "on" : "off");
            if (linked) {
                cloud.link(macAddress, settings.get("RMTKEY"));
            } else if (cloud != null) {
                cloud.unlink(macAddress);
            }
            return "+ok\r\n\r\n";
        }
        if (command.equals("RELD")) {
            restoreDefaults();
            return "+ok\r\n\r\n";
        }
        String value = settings.get(command);
        return value == null ? "+ERR=-2\r\n\r\n" : "+ok=" + value + "\r\n\r\n";
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            if (isOffline()) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                continue;
            }
            synchronized (connections) {
                connections.add(socket);
            }
            startThread("connection " + address, () -> serve(socket));
        }
    }

    /**
     * Reads what comes on one connection and answers each complete command or frame.
     */
    private void serve(Socket socket) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            InputStream input = socket.getInputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                pending.write(buffer, 0, count);
                byte[] bytes = pending.toByteArray();
                int used = 0;
                int length;
                while (used < bytes.length && (length = messageLength(bytes, used)) > 0) {
                    byte[] message = Arrays.copyOfRange(bytes, used, used + length);
                    byte[] reply = startsWithHead(message) ? answerFrame(message) : answer(message);
                    if (reply != null) {
                        socket.getOutputStream().write(reply);
                    }
                    used += length;
                }
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (connections) {
                connections.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The length of the frame or command at offset, or 0 while it is not all there. A bare command
     * of an opcode not understood takes the rest of what came.
     */
    private int messageLength(byte[] bytes, int offset) {
        int available = bytes.length - offset;
        if (startsWithHead(Arrays.copyOfRange(bytes, offset, bytes.length))) {
            if (available < 10) {
                return 0;
            }
            int length = 11 + (((bytes[offset + 8] & 0xFF) << 8) | (bytes[offset + 9] & 0xFF));
            return available >= length ? length : 0;
        }
        int length;
        switch (bytes[offset] & 0xFF) {
            case 0x81:
                length = 4;
                break;
            case 0x63:
                length = 3;
                break;
            case 0x66:
                length = 4;
                break;
            case 0x42:
            case 0x72:
                length = 4;
                break;
            case 0x73:
                length = 5;
                break;
            case 0x41:
                length = 13;
                break;
            case 0x74:
                // 74 n (R G B) x n T cs
                length = available >= 2 ? 4 + 3 * (bytes[offset + 1] & 0xFF) : 2;
                break;
            case 0xEA:
            case 0x61:
            case 0x11:
                length = 5;
                break;
            case 0x71:
                // 71 23 T cs, or 71 23 ch T cs for one channel.
                length = available >= 4 && isEnd(bytes[offset + 2]) && checksum(Arrays.copyOfRange(bytes, offset, offset + 3), 3) == bytes[offset + 3] ? 4 : 5;
                break;
            case 0x31:
                // The digital clock light's brightness and volume: 31 value arg F0|FF 0F cs.
                length = deviceType == 0xD1 ? 6 : 9;
                break;
            case 0x10:
                length = 10;
                break;
            case 0x3B:
                length = 13;
                break;
            case 0x22:
            case 0x38:
                length = 5;
                break;
            case 0x21:
                length = 59;
                break;
            case 0x3D:
                // 3D gradient mode speed n (R G B position) x n T cs
                length = available >= 5 ? 7 + 4 * (bytes[offset + 4] & 0xFF) : 5;
                break;
            default:
                length = available;
        }
        return available >= length ? length : 0;
    }

    private static boolean isEnd(byte value) {
        return value == 0x0F || value == (byte) 0xF0;
    }

    private static boolean startsWithHead(byte[] bytes) {
        return bytes.length >= FRAME_HEAD.length && Arrays.equals(Arrays.copyOf(bytes, FRAME_HEAD.length), FRAME_HEAD);
    }

    private byte[] answerFrame(byte[] frame) {
        byte[] reply = answer(Arrays.copyOfRange(frame, 10, frame.length - 1));
        if (reply == null) {
            return null;
        }
        byte[] out = new byte[11 + reply.length];
        System.arraycopy(frame, 0, out, 0, 8);
        out[8] = (byte) (reply.length >> 8);
        out[9] = (byte) reply.length;
        System.arraycopy(reply, 0, out, 10, reply.length);
        out[out.length - 1] = checksum(out, out.length - 1);
        return out;
    }

    /**
     * Changes the state by a bare command and gives its answer, or null when it has none. A BLE
     * module stand-in drives its LED through this too, without the LAN sockets.
     */
    public byte[] answer(byte[] command) {
        synchronized (received) {
            received.add(command);
        }
        synchronized (this) {
            switch (command[0] & 0xFF) {
                case 0x81:
                    return getState();
                case 0x63:
                    return withChecksum(0x63, 0, 0, 0, 0, 0, wifiStrength, 0, 0, sort, 0, 0, 0);
                case 0x66:
                    sort = command[1] & 0xFF;
                    return null;
                case 0xE0:
                    if (command.length < 2 || command[1] != 0x0C) {
                        return null;
                    }
                    if (command.length >= 4) {
                        powerOnMode = command[2] & 0xFF;
                        powerOnMemory = command[3] & 0xFF;
                        return null;
                    }
                    return Arrays.copyOf(new byte[]{(byte) 0xE0, 0x0C, (byte) powerOnMode, (byte) powerOnMemory}, 11);
                case 0x41:
                    if (command[1] == 1) {
                        red = command[2] & 0xFF;
                        green = command[3] & 0xFF;
                        blue = command[4] & 0xFF;
                    }
                    return null;
                case 0x42:
                    musicMode = command[1] & 0xFF;
                    return null;
                case 0x73:
                    micOn = command[1] == 1;
                    micLevel = command[2] & 0xFF;
                    return null;
                case 0x74:
                    // The device keeps up to 20 colours.
                    palette = new int[Math.min(20, command[1] & 0xFF) * 3];
                    for (int i = 0; i < palette.length; i++) {
                        palette[i] = command[i + 2] & 0xFF;
                    }
                    return null;
                case 0x72:
                    return getMicState(command[1] == 1);
                case 0xEA:
                    byte[] state = getState();
                    byte[] extended = new byte[state.length + 1];
                    extended[0] = (byte) 0xEA;
                    System.arraycopy(state, 0, extended, 1, state.length);
                    return extended;
                case 0x71:
                    // 71 23|24 T cs, or 71 23|24 ch T cs for one switch channel.
                    if (command.length == 5) {
                        channels[command[2] - 1] = (command[1] & 0xFF) == 0x23;
                        on = channels[0] || channels[1] || channels[2] || channels[3];
                    } else {
                        on = (command[1] & 0xFF) == 0x23;
                        Arrays.fill(channels, on);
                    }
                    return null;
                case 0x31:
                    if (deviceType == 0xD1) {
                        if ((command[3] & 0xFF) == 0xF0) {
                            brightness = command[1] & 0xFF;
                        } else {
                            volume = command[2] & 0xFF;
                        }
                        return null;
                    }
                    mask = command[6] & 0xFF;
                    if ((mask & 0xF0) != 0) {
                        red = command[1] & 0xFF;
                        green = command[2] & 0xFF;
                        blue = command[3] & 0xFF;
                    }
                    if ((mask & 0x0F) != 0) {
                        warm = command[4] & 0xFF;
                        cold = command[5] & 0xFF;
                    }
                    mode = 0x61;
                    return null;
                case 0x61:
                    mode = command[1] & 0xFF;
                    speed = command[2] & 0xFF;
                    return null;
                case 0x21:
                    timers = Arrays.copyOfRange(command, 1, 57);
                    return null;
                case 0x3D:
                    staticColorful = new int[command.length - 3];
                    for (int i = 0; i < staticColorful.length; i++) {
                        staticColorful[i] = command[i + 1] & 0xFF;
                    }
                    return null;
                case 0x38:
                    mode = command[1] & 0xFF;
                    speed = command[3] & 0xFF;
                    return null;
                case 0x22:
                    int[] reply = new int[57];
                    reply[0] = 0x22;
                    for (int i = 0; i < 56; i++) {
                        reply[i + 1] = timers[i] & 0xFF;
                    }
                    return withChecksum(reply);
                case 0x3B:
                    // The unite command's power types: 23 on, 24 off, 25 toggle.
                    int type = command[1] & 0xFF;
                    if (type == 0xA1) {
                        // Hue, saturation and value in percent.
                        int rgb = java.awt.Color.HSBtoRGB((command[2] & 0xFF) / 100f, (command[3] & 0xFF) / 100f, (command[4] & 0xFF) / 100f);
                        red = (rgb >> 16) & 0xFF;
                        green = (rgb >> 8) & 0xFF;
                        blue = rgb & 0xFF;
                        return null;
                    }
                    on = type == 0x25 ? !on : type == 0x23 || (type != 0x24 && on);
                    return null;
                case 0x10:
                    clock = LocalDateTime.of(2000 + (command[1] & 0xFF), command[2], command[3], command[4], command[5], command[6]);
                    clockSetAt = Instant.now();
                    return null;
                case 0x11:
                    LocalDateTime now = clock.plus(Duration.between(clockSetAt, Instant.now()));
                    return withChecksum(0x11, 0x1A, 0x1B, now.getYear() - 2000, now.getMonthValue(), now.getDayOfMonth(),
                            now.getHour(), now.getMinute(), now.getSecond(), now.getDayOfWeek().getValue(), command[3] & 0xFF);
                default:
                    return null;
            }
        }
    }

    private static byte[] withChecksum(int... values) {
        byte[] data = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        data[values.length] = checksum(data, values.length);
        return data;
    }

    /**
     * Low byte of the sum of the first length bytes.
     */
    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }
}
