package com.welrerio.wifi.Device;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;

/**
 * Makes the device for a device type byte: 0x04, 0x08, 0x10, 0x18, 0xA2 and 0xA3, 0xA6, 0xA9 and
 * 0xD1 have their own classes; any other type, and 0 for a type not known yet, gives TypeNone.
 */
public class DeviceFactory {

    /**
     * A device of the given type. With a stored record, the device takes its MAC address, name,
     * LED and firmware version and saved settings from it.
     */
    public static BaseDeviceInfo createDevice(int deviceType, DeviceInfo stored) {
        BaseDeviceInfo device = newDevice(deviceType);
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
            case 0x10:
                return new ChristmasLight_0x10();
            case 0x18:
                return new PlantLight_0x18();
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
}
