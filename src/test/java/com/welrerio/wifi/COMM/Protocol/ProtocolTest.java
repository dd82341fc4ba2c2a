/*
 * Pins the controller protocol at byte level. It covers devices built from a type byte and stored
 * data, command frames with their trailing checksum, state replies decoded and re-encoded, and
 * commands wrapped in a headed frame. Expected arrays are written as plain ints through two
 * helpers, so each frame reads as its numbers. withSum appends the checksum the codec must match.
 * Each test stands alone with no shared state.
 */
package com.welrerio.wifi.COMM.Protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.TypeNone;
import com.welrerio.wifi.observer.StandardCommandPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Narrows each int to a byte, so values above 127 such as 0x81 are stored as negative bytes
     * and still compare equal to the codec's output.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** The frame with its checksum: the low byte of the sum of the bytes before it. */
    private static byte[] withSum(int... values) {
        byte[] data = new byte[values.length + 1];
        // The sum runs over the ints before narrowing, and only its low byte is kept: for 0x71,
        // 0x23, 0x0F the sum is 163, stored as 0xA3.
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
            sum += values[i];
        }
        data[values.length] = (byte) sum;
        return data;
    }

    @Test
    public void devicesAreMadeFromTheirTypeByteAndModuleData() {
        // Map.of takes at most ten key-value pairs, which this map uses up; one more type would
        // need Map.ofEntries. 0xA2 and 0xA3 share one class, and 0x7F is expected to give the
        // no-type class.
        Map<Integer, Class<?>> types = Map.of(0x04, Ctrl_RGBW_UFO_0x04.class, 0x08, Ctrl_Mini_RGB_Mic_0x08.class,
                0x10, ChristmasLight_0x10.class, 0x18, PlantLight_0x18.class, 0xA2, Ctrl_Mini_RGB_Symphony_new_0xa2.class,
                0xA3, Ctrl_Mini_RGB_Symphony_new_0xa2.class, 0xA6, Ctrl_Mini_RGB_Symphony_new_0xA6.class,
                0xA9, Ctrl_Mini_RGB_Symphony_new_0xA9.class, 0xD1, Digital_Light_0xd1.class, 0x7F, TypeNone.class);
        DeviceInfo stored = new DeviceInfo();
        stored.setMacAddress("AABBCCDDEEFF");
        stored.setDeviceName("Kitchen");
        stored.setLedVersionNum(9);
        stored.setFirmwareVersion("33_9_20230101");
        for (Map.Entry<Integer, Class<?>> type : types.entrySet()) {
            // Each device must carry over the stored MAC, name and LED version, whatever its
            // class.
            BaseDeviceInfo device = DeviceFactory.createDevice(type.getKey(), stored);
            assertSame(type.getValue(), device.getClass());
            assertEquals("AABBCCDDEEFF", device.getMacAddress());
            assertEquals("Kitchen", device.getName());
            assertEquals(9, device.getLedVersionNum());
        }
        // With no stored data, the shared class still keeps the type byte it was asked for.
        assertEquals(0xA3, DeviceFactory.createDevice(0xA3, null).getDeviceType());
    }

    @Test
    public void userCommandsBecomeFramesWithTheirChecksum() {
        // The query's last byte is its checksum too: 0x81 + 0x8A + 0x8B is 406, whose low byte is
        // 0x96.
        assertArrayEquals(bytes(0x81, 0x8A, 0x8B, 0x96), ProtocolCodec.buildStateQuery());
        assertArrayEquals(withSum(0x71, 0x23, 0x0F), ProtocolCodec.buildPowerCommand(true, false));
        assertArrayEquals(withSum(0x71, 0x24, 0xF0), ProtocolCodec.buildPowerCommand(false, true));
        assertArrayEquals(withSum(0x10, 24, 3, 9, 14, 30, 5, 6, 0x0F),
                ProtocolCodec.buildSyncTimeCommand(24, 3, 9, 14, 30, 5, 6, false));
        // 300 is 0x012C, so the count is sent high byte first: 0x01, then 0x2C.
        assertArrayEquals(withSum(0x65, 0x01, 0x2C, 0x0F), ProtocolCodec.buildBeadsCount(300));
        assertArrayEquals(withSum(0x66, 2, 0x0F), ProtocolCodec.buildSortCommand(2));

        ArrayList<BaseDeviceInfo> devices = new ArrayList<>(List.of(DeviceFactory.createDevice(0x04, null),
                DeviceFactory.createDevice(0x08, null)));
        CommandPackage color = new CommandPackageColor(devices, Color.rgb(255, 128, 0));
        // There is one command item per device, in list order, so item 1 is the 0x08 device's
        // frame.
        assertEquals(2, color.getDeviceCommandItems().size());
        byte[] frame = color.getDeviceCommandItems().get(1).data;
        assertArrayEquals(withSum(0x31, 255, 128, 0, 0, 0, 0xF0, 0x0F), frame);

        for (CommandPackage pack : List.of(new CommandPackagePowerOnOff(devices, true),
                new CommandPackageWarmWhite(devices, 200), new CommandPackageWarmCold(devices, 100, 50),
                new CommandPackageBuiltInMode(devices, 0x25, 0.5f), new CommandPackageSymphonyMode(devices, 3, 1, 50),
                new CommandPackagePowerOverDuraion(devices, true, 10f))) {
            byte[] data = pack.getDeviceCommandItems().get(0).data;
            // The class name is the failure message, so a wrong checksum names its package; only
            // each package's first item is checked.
            assertEquals(pack.getClass().getSimpleName(), ProtocolCodec.checksum(data, data.length - 1), data[data.length - 1]);
        }
    }

    @Test
    public void aStateReplyRoundTrips() {
        // Thirteen values plus the checksum make the 14-byte reply the decoder accepts.
        byte[] reply = withSum(0x81, 0x04, 0x23, 0x61, 0x25, 0x10, 255, 0, 128, 40, 9, 1, 2);
        DeviceState state = ProtocolCodec.StateDecoder.decode(reply, false);
        assertEquals(0x04, state.getDeviceType());
        assertTrue(state.isOpen());
        // Passing false as the second argument gives a local state; passing true below gives a
        // non-local one.
        assertTrue(state.isLocalState());
        assertEquals(9, state.getLedVersionNum());
        assertEquals(Integer.valueOf(255), state.red);
        assertEquals(Integer.valueOf(128), state.blue);
        assertArrayEquals(reply, state.getStateData());

        // Changing the open flag must be reflected in getStateData, which is then decoded again.
        state.setOpen(false);
        DeviceState off = ProtocolCodec.StateDecoder.decode(state.getStateData(), true);
        assertFalse(off.isOpen());
        assertFalse(off.isLocalState());

        // A leading 0xEA byte followed by the 14-byte reply, 15 bytes in all, must still decode.
        byte[] extended = new byte[15];
        extended[0] = (byte) 0xEA;
        System.arraycopy(reply, 0, extended, 1, 14);
        assertTrue(ProtocolCodec.StateDecoder.decode(extended, false).isOpen());
    }

    @Test
    public void badRepliesDecodeToNothing() {
        byte[] reply = withSum(0x81, 0x04, 0x23, 0x61, 0x25, 0x10, 255, 0, 128, 40, 9, 1, 2);
        byte[] corrupt = reply.clone();
        // Bumping the checksum byte at index 13 makes it disagree with the sum of the bytes before
        // it.
        corrupt[13]++;
        assertNull(ProtocolCodec.StateDecoder.decode(corrupt, false));
        // Dropping the checksum leaves 13 bytes, one short of a full reply.
        byte[] shortReply = new byte[13];
        System.arraycopy(reply, 0, shortReply, 0, 13);
        assertNull(ProtocolCodec.StateDecoder.decode(shortReply, false));
        assertNull(ProtocolCodec.StateDecoder.decode(null, false));
    }

    @Test
    public void aWrappedFrameCarriesItsLengthAndSequence() {
        byte[] command = ProtocolCodec.buildPowerCommand(true, false);
        byte[] frame = StandardCommandPackage.wrapCommand(command, 1, 7, 2);
        // A 10-byte header, the 4-byte power command and one checksum byte give 15 bytes.
        assertEquals(10 + command.length + 1, frame.length);
        assertTrue(StandardCommandPackage.startsWithHeader(frame));
        assertEquals(2, frame[6]);
        assertEquals(7, frame[7]);
        // Bytes 8 and 9 hold the payload length, here 0 and 4. Bytes 6 and 7 take the last and
        // middle arguments.
        assertEquals(0, frame[8]);
        assertEquals(command.length, frame[9]);
        assertEquals(ProtocolCodec.checksum(frame, frame.length - 1), frame[frame.length - 1]);
        assertArrayEquals(command, StandardCommandPackage.extractPayload(frame));
    }
}
