package com.welrerio.wifi.COMM.Protocol;

/**
 * Sends a data model (Data.model.DataModel) to every device; ActivityCMDBase.sendDataModel builds
 * it with the devices and the model. Its constructor joins once DataModel carries the data it
 * stands for.
 */
public class DataModelCommand extends CommandPackage {
}
