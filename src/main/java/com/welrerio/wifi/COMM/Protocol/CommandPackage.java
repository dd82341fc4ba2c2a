package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A command addressed to a list of devices: one item per device with the bytes to send it. The
 * subclasses build the same bytes for every device they are given; senders skip items whose data
 * is null.
 */
public class CommandPackage {
    public ArrayList<CommandItem> _deviceCommandItems = new ArrayList<>();

    /**
     * An empty package; callers add their own items.
     */
    public CommandPackage() {
    }

    /**
     * One item per device, all carrying data.
     */
    CommandPackage(List<BaseDeviceInfo> devices, byte[] data) {
        for (BaseDeviceInfo device : devices) {
            CommandItem item = new CommandItem();
            item.device = device;
            item.data = data;
            _deviceCommandItems.add(item);
        }
    }

    public ArrayList<CommandItem> getDeviceCommandItems() {
        return _deviceCommandItems;
    }

    public static class CommandItem {
        public BaseDeviceInfo device;
        public byte[] data;
    }
}
