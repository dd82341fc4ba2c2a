package com.welrerio.wifi.Data.model;

/**
 * The data set that ActivityCMDBase.sendDataModel hands to DataModelCommand for every selected
 * device.
 */
public class DataModel {
}
