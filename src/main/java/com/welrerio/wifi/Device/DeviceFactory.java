package com.welrerio.wifi.Device;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ColorFragment;
import com.welrerio.wifi.CctFragment;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.Type.Bulb_CCT_0x0E;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.Type.Switch_0x93;
import com.welrerio.wifi.FragmentCandleMode;
import com.welrerio.wifi.FragmentMusic2;
import com.welrerio.wifi.FragmentNewMic;
import com.welrerio.wifi.MicFragment;
import com.welrerio.wifi.SceneFragment;
import com.welrerio.wifi.WarmFragment;

import java.util.ArrayList;

/**
 * Makes the device for a device type byte: 0x04, 0x08, 0x0E, 0x10, 0x18, 0x93 to 0x95, 0xA2 and
 * 0xA3, 0xA6, 0xA9 and 0xD1 have their own classes; any other type, and 0 for a type not known
 * yet, gives TypeNone.
 * <p>
 * The tabsForType* lists are the tabs of the colour screen (ActivityTabForRGB) for a group type or
 * a device type. Music and the phone microphone need the devices on the LAN or BLE (local), the
 * candle effect needs every device connected.
 */
public class DeviceFactory {

    /**
     * A device of the given type. With a stored record, the device takes its MAC address, name,
     * LED and firmware version and saved settings from it. A device of a known type made without
     * one (added from a QR code, for example) starts with an empty state until it reports its own.
     */
    public static BaseDeviceInfo createDevice(int deviceType, DeviceInfo stored) {
        BaseDeviceInfo device = newDevice(deviceType);
        if (stored == null && deviceType != 0) {
            device.setDeviceState(new DeviceState(DeviceState.StateDataFromType.InitEmpty));
        }
        if (stored != null) {
            device.setMacAddress(stored.getMacAddress());
            device.setName(stored.getDeviceName());
            device.setLedVersionNum(stored.getLedVersionNum());
            device.setFirmwareVersion(stored.getFirmwareVersion());
            device.setStoredData(stored.getStoredData());
        }
        return device;
    }

    /**
     * A device of the type the device reported, carrying over everything known about the device
     * it replaces (identity, connection, state, listener).
     */
    public static BaseDeviceInfo convertDeviceInfo(BaseDeviceInfo device, int deviceType) {
        BaseDeviceInfo converted = newDevice(deviceType);
        converted.copyFrom(device);
        return converted;
    }

    private static BaseDeviceInfo newDevice(int deviceType) {
        switch (deviceType) {
            case 0x04:
                return new Ctrl_RGBW_UFO_0x04();
            case 0x08:
                return new Ctrl_Mini_RGB_Mic_0x08();
            case 0x0E:
                return new Bulb_CCT_0x0E();
            case 0x10:
                return new ChristmasLight_0x10();
            case 0x18:
                return new PlantLight_0x18();
            case 0x93:
            case 0x94:
            case 0x95:
                return new Switch_0x93(deviceType);
            case 0xA2:
            case 0xA3:
                return new Ctrl_Mini_RGB_Symphony_new_0xa2(deviceType);
            case 0xA6:
                return new Ctrl_Mini_RGB_Symphony_new_0xA6();
            case 0xA9:
                return new Ctrl_Mini_RGB_Symphony_new_0xA9();
            case 0xD1:
                return new Digital_Light_0xd1();
            default:
                return new TypeNone(deviceType);
        }
    }

    /**
     * The warm white group: warm white, then microphone and candle as allowed.
     */
    public static ArrayList<DeviceMenuItem> tabsForType2000000(boolean local, boolean allConnected) {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        items.add(new DeviceMenuItem(new WarmFragment(), R.string.tab_name_warm, R.drawable.sel_img_tab_ww));
        addSoundTabs(items, local, true);
        addCandleTab(items, allConnected);
        return items;
    }

    /**
     * The warm and cool white group: colour temperature, then microphone and candle as allowed.
     */
    public static ArrayList<DeviceMenuItem> tabsForType4000000(boolean local, boolean allConnected) {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        items.add(new DeviceMenuItem(new CctFragment(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct));
        addSoundTabs(items, local, true);
        addCandleTab(items, allConnected);
        return items;
    }

    /**
     * The colour groups 0x8000000 (with white) and 0x1000000 (without): the tabs of
     * tabsForType10000000.
     */
    public static ArrayList<DeviceMenuItem> tabsForType8000000(boolean local, boolean withWhite, boolean allConnected) {
        return tabsForType10000000(local, withWhite, allConnected);
    }

    /**
     * The colour group, and type 0x33: colour, warm white when a device has it (DeviceWithOption),
     * scenes, then music, microphone and candle as allowed.
     */
    public static ArrayList<DeviceMenuItem> tabsForType10000000(boolean local, boolean withWhite, boolean allConnected) {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        addColorTabs(items, withWhite);
        addSoundTabs(items, local, false);
        addCandleTab(items, allConnected);
        return items;
    }

    /**
     * The symphony group: colour, scenes and candle as allowed; its devices take no music.
     */
    public static ArrayList<DeviceMenuItem> tabsForType20000000(boolean allConnected) {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        addColorTabs(items, false);
        addCandleTab(items, allConnected);
        return items;
    }

    /**
     * The mini controller with a microphone (0x08): colour, warm white when it has it, scenes, its
     * own microphone and, when local, music.
     */
    public static ArrayList<DeviceMenuItem> tabsForType08(boolean local, boolean withWhite) {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        addColorTabs(items, withWhite);
        items.add(new DeviceMenuItem(new MicFragment(), R.string.tab_name_mic, R.drawable.sel_img_tab_mic));
        if (local) {
            items.add(new DeviceMenuItem(new FragmentMusic2(), R.string.tab_name_music, R.drawable.sel_img_tab_music));
        }
        return items;
    }

    /**
     * The symphony strip 0xA1: the tabs of tabsForType10000000.
     */
    public static ArrayList<DeviceMenuItem> tabsForTypeA1(boolean local, boolean withWhite, boolean allConnected) {
        return tabsForType10000000(local, withWhite, allConnected);
    }

    private static void addColorTabs(ArrayList<DeviceMenuItem> items, boolean withWhite) {
        items.add(new DeviceMenuItem(new ColorFragment(), R.string.tab_name_colors, R.drawable.sel_img_tab_color));
        if (withWhite) {
            items.add(new DeviceMenuItem(new WarmFragment(), R.string.tab_name_warm, R.drawable.sel_img_tab_ww));
        }
        items.add(new DeviceMenuItem(new SceneFragment(), R.string.text_Scenes, R.drawable.sel_img_tab_scene));
    }

    /**
     * Music (colours, so not for white lights) and the phone microphone, for local devices only;
     * white lights follow the sound with their brightness.
     */
    private static void addSoundTabs(ArrayList<DeviceMenuItem> items, boolean local, boolean white) {
        if (!local) {
            return;
        }
        if (!white) {
            items.add(new DeviceMenuItem(new FragmentMusic2(), R.string.tab_name_music, R.drawable.sel_img_tab_music));
        }
        items.add(new DeviceMenuItem(FragmentNewMic.newInstance(white), R.string.tab_name_mic, R.drawable.sel_img_tab_mic));
    }

    private static void addCandleTab(ArrayList<DeviceMenuItem> items, boolean allConnected) {
        if (allConnected) {
            items.add(new DeviceMenuItem(new FragmentCandleMode(), R.string.str_candle, R.drawable.sel_img_tab_candle));
        }
    }
}
