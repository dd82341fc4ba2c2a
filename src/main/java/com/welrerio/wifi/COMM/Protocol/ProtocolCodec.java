package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.database.SymphonyIcTypes;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Builds the controller's commands and decodes its replies.
 * <p>
 * Rules the code fixes: the last byte of a frame is the low byte of the sum of all bytes before it
 * (see checksum); the state query is 81 8A 8B 96; the state reply is 14 bytes starting 0x81, or
 * the same after 0xEA from extended devices; power is 0x23 on and 0x24 off; a local frame ends with
 * 0x0F before its checksum (the 0x31 and 0x62 frames of ActivityTabForDigitalLights and
 * MainFragment); the power-on mode is read with E0 0C.
 * <p>
 * Rules chosen where the code fixes no byte, used by every builder: a frame is the opcode, its
 * values in the order the builder takes them (one byte each, low 8 bits, unless a layout below
 * says otherwise; colours as R G B; flags as 1 or 0; fractions as percent), then 0x0F, or 0xF0
 * when the builder's remote flag is set, then the checksum. Longer numbers are big-endian. A reply
 * starts with its query's opcode. Extended commands (first byte 0xE0) are E0, a second
 * opcode and the values, with no end byte and no checksum, like E0 0C.
 * <pre>
 * 10 yy MM dd HH mm ss wd T cs     set clock (yy = year - 2000, wd 1 = Monday .. 7 = Sunday)
 * 11 1A 1B T cs                    clock query; reply 11 1A 1B yy MM dd HH mm ss wd T cs (12)
 * 21 (slot)x8 T cs                 set the timer list (59); slot below
 * 22 2A 2B T cs                    timer query; reply 22 (slot)x8 cs (0x3A, as DigitalLightsFragment
 *                                  waits for)
 *   slot: on delay hh mm days ch act   7 bytes: on 1 enabled; delay 1 when hh mm is a wait
 *                                  rather than a time of day; days bit 0 Monday .. bit 6 Sunday,
 *                                  0 once; ch the switch channel from 1, 0 the whole device;
 *                                  act 23 on, 24 off. An empty slot is all 0.
 * 31 R G B W C mask T cs           colour and white; mask F0 colour, 0F whites, FF both
 * 35 ch warm cold level on T cs    white levels (ch 3 = warm and cold)
 * 38 mode dir speed T cs           symphony built-in mode
 * 39 n steps T cs                  symphony mode, 10 bytes a step (SymphonyProtocol)
 * 3B type h s v cct lvl d d d t t cs   unite command, 13 bytes (PowerCommandBuilder)
 * 3C on on off off all all all n T cs  blink, times in tenths of a second
 * 3D grad mode speed n (R G B pos)* T cs   static colourful (StaticColorfulCommand)
 * 41 .. 4B                         the parameter commands of ActivityCMDBase, see each class
 * 51 (R G B)* speed mode T cs      custom mode
 * 52 (R G B)* speed level T cs     custom mode with brightness (CommandPackageCustomMode)
 * 53 rgb R G B temp mode sec T cs  candle
 * 56 n (R G B)* T cs               Christmas light colours (ChristmasProtocol)
 * 57 fun T cs                      Christmas light function (ChristmasProtocol)
 * 58 index on level1 level2 T cs   plant light channel
 * 61 mode speed T cs               built-in mode
 * 62 ic order T cs                 wiring; 62 00 type T cs sets only the wiring type
 * 63 T cs                          settings query; reply 63 count count ic type 00 wifi 00 00
 *                                  sort segments beads beads cs (14)
 * 64 count count ic sort T cs      symphony setting
 * 65 beads beads T cs              bead count
 * 66 sort T cs                     RGB sort
 * 6B T cs                          device log query; the reply is text
 * 71 23|24 T cs                    power; 71 23|24 ch T cs switches one channel
 * 72 multi T cs                    mic query; reply 72 multi on level cs (5), or with multi set
 *                                  72 01 on level mode (R G B)x20 cs (66)
 * 73 on level T cs                 device microphone (MusicData)
 * 74 n (R G B)* T cs               music palette (ChannelValuesCommand)
 * 75 s1 s2 s3 s4 T cs              a switch's power-on state of channels 1 to 4: 23 on, 24 off,
 *                                  00 as before the power went
 * 81 type power v1..v7 led k1 k2 cs    state reply (14); a multi-channel switch gives the power
 *                                  of channels 1 to 4 as v1 to v4, 23 on, 24 off
 * E0 31 R G B first first last last    symphony strip colour on LEDs first..last
 *                                  (CommandPackageSymphonyColor)
 * </pre>
 */
public class ProtocolCodec {
    /**
     * Ends a frame sent on the LAN.
     */
    static final int LOCAL = 0x0F;
    /**
     * Ends a frame whose builder is told it goes through the server.
     */
    static final int REMOTE = 0xF0;
    /**
     * A device keeps this many timers, each in a slot of TIMER_SLOT_SIZE bytes.
     */
    static final int TIMER_SLOTS = 8;
    static final int TIMER_SLOT_SIZE = 7;
    /**
     * The reply to the timer query: 22, the slots and the checksum.
     */
    static final int TIMER_REPLY_LENGTH = 2 + TIMER_SLOTS * TIMER_SLOT_SIZE;

    /**
     * Low byte of the sum of the first length bytes. Signed and unsigned sums agree in their low
     * byte, so 0x81 + 0x8A + 0x8B gives 0x96.
     */
    public static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    /**
     * Opcode, values, end byte and checksum, as the class comment describes.
     */
    static byte[] frame(int opcode, boolean remote, int... values) {
        byte[] frame = new byte[values.length + 3];
        frame[0] = (byte) opcode;
        for (int i = 0; i < values.length; i++) {
            frame[i + 1] = (byte) values[i];
        }
        frame[values.length + 1] = (byte) (remote ? REMOTE : LOCAL);
        frame[values.length + 2] = checksum(frame, values.length + 2);
        return frame;
    }

    /**
     * Appends the checksum to the given bytes.
     */
    static byte[] withChecksum(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        frame[values.length] = checksum(frame, values.length);
        return frame;
    }

    /**
     * The 0x31 frame: red, green, blue, warm white, cold white and the mask of the parts to set.
     */
    static byte[] colorFrame(int color, int warm, int cold, int mask) {
        return frame(0x31, false, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, warm, cold, mask);
    }

    /**
     * R G B of each colour in turn, the alpha dropped.
     */
    static int[] rgbValues(int[] colors) {
        int[] values = new int[colors.length * 3];
        for (int i = 0; i < colors.length; i++) {
            values[i * 3] = (colors[i] >> 16) & 0xFF;
            values[i * 3 + 1] = (colors[i] >> 8) & 0xFF;
            values[i * 3 + 2] = colors[i] & 0xFF;
        }
        return values;
    }

    /**
     * The given values followed by more values, for frames that put a list before fixed fields.
     */
    static int[] join(int[] first, int... more) {
        int[] values = new int[first.length + more.length];
        System.arraycopy(first, 0, values, 0, first.length);
        System.arraycopy(more, 0, values, first.length, more.length);
        return values;
    }

    /**
     * A fraction as a whole percent, so 0.05 gives 5.
     */
    static int percent(float fraction) {
        return Math.round(fraction * 100);
    }

    /**
     * 81 8A 8B 96. The reply is the 14-byte state that StateDecoder.decode reads.
     */
    public static byte[] buildStateQuery() {
        return withChecksum(0x81, 0x8A, 0x8B);
    }

    /**
     * Extended devices are asked with EA in front, EA 81 8A 8B 80, and answer with EA in front of
     * the state.
     */
    public static byte[] buildStateQuery(boolean extended) {
        return extended ? withChecksum(0xEA, 0x81, 0x8A, 0x8B) : buildStateQuery();
    }

    /**
     * Asks for the device microphone's setting: 72, 1 for the multi-colour reply or 0, the end
     * byte and the checksum. The reply is 72, the same flag, on, sensitivity, then with the flag set
     * the mode and 20 colours as R G B, then the checksum: 5 bytes, or 66 with the flag set.
     */
    public static byte[] buildStateQuery(boolean remote, boolean multiDevice) {
        return frame(0x72, remote, multiDevice ? 1 : 0);
    }

    /**
     * 71 23 on or 71 24 off, the end byte and the checksum.
     */
    public static byte[] buildPowerCommand(boolean on, boolean remote) {
        return frame(0x71, remote, on ? 0x23 : 0x24);
    }

    /**
     * 75, the power-on state of channels 1 to 4 of a switch (0x23 on, 0x24 off, 0 as the channel
     * was), the end byte and the checksum.
     */
    public static byte[] buildPowerOnStatesCommand(int channel1, int channel2, int channel3, int channel4) {
        return frame(0x75, false, channel1, channel2, channel3, channel4);
    }

    /**
     * Sets the device clock. year counts from 2000 and month from 1; weekDay is 1 for Monday to 7
     * for Sunday (see toProtocolWeekDay).
     */
    public static byte[] buildSyncTimeCommand(int year, int month, int day, int hour, int minute, int second, int weekDay, boolean remote) {
        return frame(0x10, remote, year, month, day, hour, minute, second, weekDay);
    }

    /**
     * Calendar.SUNDAY (1) to Calendar.SATURDAY (7) as the device counts, Monday 1 to Sunday 7: 1
     * gives 7, 2 gives 1.
     */
    public static int toProtocolWeekDay(int calendarDay) {
        return (calendarDay + 5) % 7 + 1;
    }

    /**
     * 11 1A 1B, the end byte and the checksum. The 12-byte reply is read by StateDecoder.decodeTime.
     */
    public static byte[] buildTimeQuery(boolean remote) {
        return frame(0x11, remote, 0x1A, 0x1B);
    }

    /**
     * 22 2A 2B, the end byte and the checksum: asks for the timer list.
     */
    public static byte[] buildGetTimersCommand(boolean remote) {
        return frame(0x22, remote, 0x2A, 0x2B);
    }

    /**
     * 21, the eight timer slots (the timers in list order, the rest empty; timers past the eighth
     * are left out), the end byte and the checksum: the device keeps this list in place of its
     * own.
     */
    public static byte[] buildSetTimersCommand(ArrayList<TimerDetailItem> timers, boolean remote) {
        int[] values = new int[TIMER_SLOTS * TIMER_SLOT_SIZE];
        for (int i = 0; i < Math.min(TIMER_SLOTS, timers.size()); i++) {
            TimerDetailItem timer = timers.get(i);
            int offset = i * TIMER_SLOT_SIZE;
            values[offset] = timer.isEnabled() ? 1 : 0;
            values[offset + 1] = timer.isDelay() ? 1 : 0;
            values[offset + 2] = timer.getHour();
            values[offset + 3] = timer.getMinute();
            values[offset + 4] = timer.getWeekDays();
            values[offset + 5] = timer.getChannel();
            values[offset + 6] = timer.isPowerOn() ? 0x23 : 0x24;
        }
        return frame(0x21, remote, values);
    }

    /**
     * 63 0F 72, the settings query. Its 14-byte reply holds the LED count (bytes 1-2), IC type
     * (3), wiring type (4), Wi-Fi strength (6), RGB sort (9), segment count (10) and bead count
     * (11-12).
     */
    public static byte[] buildQueryCommand() {
        return frame(0x63, false);
    }

    /**
     * 66, the RGB sort (0 RGB, 1 RBG, 2 GRB, 3 GBR, 4 BRG, 5 BGR), the end byte and the checksum.
     */
    public static byte[] buildSortCommand(int sort) {
        return frame(0x66, false, sort);
    }

    /**
     * 65, the bead count in two bytes, the end byte and the checksum.
     */
    public static byte[] buildBeadsCount(int count) {
        return frame(0x65, false, count >> 8, count);
    }

    /**
     * The 0x62 wiring frame with no IC type: 62 00, the wiring type, the end byte and the
     * checksum.
     */
    public static byte[] buildWiringTypeCommand(int wiringType) {
        return frame(0x62, false, 0, wiringType);
    }

    /**
     * 64, the LED count in two bytes, the IC type, the RGB sort, the end byte and the checksum.
     */
    public static byte[] buildSymphonySettingCommand(int ledCount, SymphonyICTypeItem icType, int sort) {
        return frame(0x64, false, ledCount >> 8, ledCount, icType.icType, sort);
    }

    /**
     * 53, 1 when red, green and blue are a colour (0 when red carries the flame level), the three
     * values, the colour temperature step, the mode, the seconds, the end byte and the checksum.
     */
    public static byte[] buildCandleCommand(boolean rgb, int red, int green, int blue, int temperature, int mode, int seconds) {
        return frame(0x53, false, rgb ? 1 : 0, red, green, blue, temperature, mode, seconds);
    }

    /**
     * 58, the channel the plant light picker set (its first item): index, 1 when on, its two
     * levels, the end byte and the checksum.
     */
    public static byte[] buildPlantLightCommand(PlantLightPickerParams params) {
        PlantLightPickerParams.PlantLightItemBean item = params.getItem0();
        return frame(0x58, false, item.getIndex(), item.isOpen() ? 1 : 0, item.getValue1(), item.getValue2());
    }

    /**
     * 51, each colour as R G B, the speed, the mode, the end byte and the checksum; 16 colours give
     * 53 bytes.
     */
    public static byte[] buildCustomModeCommand(int[] colors, int speed, int mode, boolean remote) {
        return frame(0x51, remote, join(rgbValues(colors), speed, mode));
    }

    /**
     * A colour given as hue, saturation and value fractions, faded in over the given seconds: the
     * unite command with type A1, as FragmentUniteControl sends a colour.
     */
    public static byte[] buildColorCommand(float hue, float saturation, float value, int seconds) {
        return PowerCommandBuilder.buildUniteCommand(0xA1, percent(hue), percent(saturation), percent(value), 0, 0, seconds * 100, 0);
    }

    /**
     * 3C, the light and dark times and the whole time in tenths of a second (two, two and three
     * bytes), the type as given, the end byte and the checksum.
     */
    public static byte[] buildBlinkCommand(float onSeconds, float offSeconds, float totalSeconds, int type) {
        int on = Math.round(onSeconds * 10);
        int off = Math.round(offSeconds * 10);
        int total = Math.round(totalSeconds * 10);
        return frame(0x3C, false, on >> 8, on, off >> 8, off, total >> 16, total >> 8, total, type);
    }

    /**
     * 6B 0F 7A. The device answers with its log as text.
     */
    public static byte[] getDeviceLogCommand() {
        return frame(0x6B, false);
    }

    /**
     * Reads the device's replies. A reply that is too short, starts with other bytes or fails its
     * checksum gives null.
     */
    public static class StateDecoder {

        /**
         * The 14-byte state: 0x81, device type, power (0x23 on), value1 to value7, LED version,
         * valueKeep1, valueKeep2, checksum. An extended device puts 0xEA in front, which is dropped.
         * fromRemote marks a state that came through the server or MQTT rather than from the LAN.
         */
        public static DeviceState decode(byte[] data, boolean fromRemote) {
            if (data != null && data.length > 1 && (data[0] & 0xFF) == 0xEA && (data[1] & 0xFF) == 0x81) {
                data = Arrays.copyOfRange(data, 1, data.length);
            }
            if (data == null || data.length < 14 || (data[0] & 0xFF) != 0x81 || checksum(data, 13) != data[13]) {
                return null;
            }
            return new DeviceState(data, fromRemote ? DeviceState.StateDataFromType.Remote : DeviceState.StateDataFromType.Local);
        }

        /**
         * The timers in the reply to buildGetTimersCommand, in slot order, the empty slots left
         * out. Each timer's uniId is its slot number, "0" to "7".
         */
        public static ArrayList<TimerDetailItem> decodeTimers(byte[] data) {
            if (data == null || data.length < TIMER_REPLY_LENGTH || (data[0] & 0xFF) != 0x22
                    || checksum(data, TIMER_REPLY_LENGTH - 1) != data[TIMER_REPLY_LENGTH - 1]) {
                return null;
            }
            ArrayList<TimerDetailItem> timers = new ArrayList<>();
            for (int i = 0; i < TIMER_SLOTS; i++) {
                int offset = 1 + i * TIMER_SLOT_SIZE;
                int action = data[offset + 6] & 0xFF;
                if (action == 0) {
                    continue;
                }
                TimerDetailItem timer = new TimerDetailItem();
                timer.uniId = String.valueOf(i);
                timer.setEnabled(data[offset] == 1);
                timer.setDelay(data[offset + 1] == 1);
                timer.setHour(data[offset + 2] & 0xFF);
                timer.setMinute(data[offset + 3] & 0xFF);
                timer.setWeekDays(data[offset + 4] & 0xFF);
                timer.setChannel(data[offset + 5] & 0xFF);
                timer.setPowerOn(action == 0x23);
                timers.add(timer);
            }
            return timers;
        }

        /**
         * The clock reply to buildTimeQuery: 11 1A 1B, year from 2000, month from 1, day, hour,
         * minute, second, weekday, end byte, checksum.
         */
        public static Calendar decodeTime(byte[] data) {
            if (data == null || data.length < 12 || (data[0] & 0xFF) != 0x11 || checksum(data, 11) != data[11]) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(2000 + (data[3] & 0xFF), (data[4] & 0xFF) - 1, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF, data[8] & 0xFF);
            return calendar;
        }

        /**
         * The IC type in byte 3 of the reply to buildQueryCommand, as one of the listed symphony IC
         * types; null for another reply or an unknown type. Only the first bytes need to be there.
         */
        public static SymphonyICTypeItem decodeIcType(byte[] data) {
            if (data == null || data.length < 4 || (data[0] & 0xFF) != 0x63) {
                return null;
            }
            return SymphonyICTypeItem.findByType(data[3] & 0xFF, SymphonyIcTypes.getIcTypes(0));
        }
    }
}
