package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseType.StandardCCTDeviceInfo;
import com.welrerio.wifi.Device.types.BulbDeviceType;

/**
 * The bulb with warm and cool white, type 0x0E (the ZG-BL modules whose firmware ActivityTabBase
 * names), controlled on the bulb screen's CCT, warm and cool tabs.
 */
public class Bulb_CCT_0x0E extends StandardCCTDeviceInfo implements BulbDeviceType {
    private static final int DEVICE_TYPE = 0x0E;

    public Bulb_CCT_0x0E() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "CCT Bulb";
    }

    /**
     * The warm and cool white group.
     */
    @Override
    public int getTypeFlags() {
        return 0x4000000;
    }
}
