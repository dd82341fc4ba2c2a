package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Data.model.DataModel;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sends a data model (Data.model.DataModel) to every device; ActivityCMDBase.sendDataModel builds
 * it with the devices and the model. A model carries no bytes yet, so each device's item holds
 * none and the senders skip it.
 */
public class DataModelCommand extends CommandPackage {
    public DataModelCommand(ArrayList<BaseDeviceInfo> devices, DataModel dataModel) {
        for (BaseDeviceInfo device : devices) {
            CommandItem item = new CommandItem();
            item.device = device;
            _deviceCommandItems.add(item);
        }
    }
}
