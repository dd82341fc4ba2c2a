/*
 * Converts native device and group models into the message beans sent to Flutter. BLE devices
 * become a DeviceAgreementBean or a NativeSearchDevice, depending on whether the library device is
 * a ZGHBDevice or a NonConnectHBDevice, and both paths share createBleProperty for their property
 * map. Wi-Fi devices (BaseDeviceInfo) become a DeviceAgreementBean or the simpler DeviceInfoBase.
 * Their local channels come from the connection status, and their remote channels from the remote
 * status plus the MQTT switch of the current ConnectionManager. Groups from either source become a
 * GroupAgreementBean. All methods are static and keep no state; each call builds new beans, apart
 * from the shared empty offline state array.
 */
package com.welrerio.wifi.flutter.data;

import common.utils.hex.HexUtil;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2Switch;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.bean.ConnectionStatus;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTransformationToFlutter {

    /**
     * Entity type given to every device and group built from BaseDeviceInfo or DeviceGroup.
     */
    public static final String ENTITY_TYPE = "TCP_WIFI";


    /**
     * Entity types for search results: a NonConnectHBDevice gets the broadcast type and a
     * ZGHBDevice the BLE type.
     */
    public static final String ENTITY_TYPE_BROADCAST_BLUE = "BROADCAST_BLUE";
    public static final String ENTITY_TYPE_BLE = "BLE";

    /**
     * One shared zero-length array stands for "no state"; since it has no elements, any number of
     * beans can hold it.
     */
    private static final byte[] OFFLINE_STATE_DATA = new byte[0];

    /**
     * Fills in library-reported fields for the two known device types, then copies every entry of
     * the Flutter device's property map over them. A Flutter key such as "sn" therefore replaces
     * the library value. Any other device type yields only the Flutter entries, and a null
     * flutterDevice leaves only the library fields.
     */
    private static HashMap<Object, Object> createBleProperty(BaseDevice baseDevice, FlutterAppData.FlutterDevice flutterDevice) {
        HashMap<Object, Object> property = new HashMap<>();
        if (baseDevice instanceof NonConnectHBDevice) {
            NonConnectHBDevice nonConnectHBDevice = (NonConnectHBDevice) baseDevice;
            property.put("firmwareId", nonConnectHBDevice.getFirmwareId());
            property.put("meshAddress", nonConnectHBDevice.getMeshAddress());
            property.put("networkId", nonConnectHBDevice.getNetworkId());
            property.put("sn", nonConnectHBDevice.getSn());
            property.put("opCode", nonConnectHBDevice.getOpCode());
            // Params are sent as a hex string with two digits per byte, so three bytes give a
            // six-character string.
            property.put("params", HexUtil.bytesToHex(nonConnectHBDevice.getParams()));
        } else if (baseDevice instanceof ZGHBDevice) {
            ZGHBDevice nonConnectHBDevice = (ZGHBDevice) baseDevice;
            property.put("sta", nonConnectHBDevice.getSta());
            property.put("firmwareVer", nonConnectHBDevice.getFirmwareVer());
            property.put("manufacturer", nonConnectHBDevice.getManufacturer());
            property.put("bleVersion", nonConnectHBDevice.getBleVersion());
            property.put("ledVersion", nonConnectHBDevice.getLedVersion());
            property.put("rfu", nonConnectHBDevice.getRfu());
        }

        if (flutterDevice != null) {
            for (String key : flutterDevice.getProperty().keySet()) {
                property.put(key, flutterDevice.getProperty().get(key));
            }
        }
        return property;
    }

    /**
     * Identity fields always come from the Flutter-side record, which must be present; the library
     * device only supplies version, state, channels and properties. A missing library device means
     * not connected: the version is -1, the state is empty, there are no channels, and no property
     * or attributes are set.
     */
    public static ControlMessages.DeviceAgreementBean transFormationBleDevice(BleDevice bleDevice) {

        ControlMessages.DeviceAgreementBean deviceAgreementBean = new ControlMessages.DeviceAgreementBean();

        BaseDevice libDevice = bleDevice.getLibDevice();
        FlutterAppData.FlutterDevice flutterDevice = bleDevice.getFlutterDevice();

        deviceAgreementBean.setId(flutterDevice.getId());
        deviceAgreementBean.setMacAddress(flutterDevice.getMac());
        deviceAgreementBean.setName(flutterDevice.getName());
        deviceAgreementBean.setDeviceType((long) flutterDevice.getDeviceType());
        deviceAgreementBean.setProductId((long) flutterDevice.getProductId());
        deviceAgreementBean.setEntityType(flutterDevice.getEntityType());
        if (null == libDevice) {
            //设备未连接
            deviceAgreementBean.setVersion(-1L);
            deviceAgreementBean.setStateData(OFFLINE_STATE_DATA);
            deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<String>());
            deviceAgreementBean.setLocalCommunicationChannels(new ArrayList<String>());
        } else {
            // A library device of any other type leaves version, state, channels and property
            // unset.
            if (libDevice instanceof ZGHBDevice) {
                //Hagallbjarkan 蓝牙设备
                ZGHBDevice zghbDevice = (ZGHBDevice) libDevice;
                deviceAgreementBean.setVersion((long) zghbDevice.getLedVersion());
                //设置设备状态数据

                ArrayList<String> localChannels = new ArrayList<>();
                // An OFFLINE or DISCONNECT device reports the empty state and no local channel.
                // Any other status, a null one included, lists BLE and sends the stored state, or
                // the empty array while none has been stored.
                if (zghbDevice.isStatus() == Status.OFFLINE || zghbDevice.isStatus() == Status.DISCONNECT) {
                    deviceAgreementBean.setStateData(OFFLINE_STATE_DATA);
                } else {
                    localChannels.add(CommunicationChannels.BLE.name());
                    deviceAgreementBean.setStateData(zghbDevice.getState() == null ? OFFLINE_STATE_DATA : zghbDevice.getState());
                }
                deviceAgreementBean.setLocalCommunicationChannels(localChannels);
                HashMap<Object, Object> attributes = new HashMap<>();
                // The status enum name is sent as text under "state"; with no status, the
                // attributes map stays empty.
                if (libDevice.isStatus() != null) {
                    attributes.put("state", libDevice.isStatus().name());
                }
                deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<String>());
                deviceAgreementBean.setProperty(createBleProperty(libDevice, bleDevice.getFlutterDevice()));
                deviceAgreementBean.setAttributes(attributes);

            } else if (libDevice instanceof NonConnectHBDevice) {
                NonConnectHBDevice nonConnectHBDevice = (NonConnectHBDevice) libDevice;

                // The version is the byte at index 4 of the advertised params, widened with its
                // sign, so 0x85 becomes -123. This read needs params of at least five bytes.
                deviceAgreementBean.setVersion((long) nonConnectHBDevice.getParams()[4]);


                ArrayList<String> channel = new ArrayList<>();
                //设置设备状态数据
                if (nonConnectHBDevice.isStatus() != Status.OFFLINE) {
                    deviceAgreementBean.setStateData(nonConnectHBDevice.getParams() == null ? OFFLINE_STATE_DATA : nonConnectHBDevice.getParams());
                    channel.add(CommunicationChannels.BROADCAST_BLUETOOTH.name());
                } else {
                    deviceAgreementBean.setStateData(new byte[9]);
                }

                deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<String>());
                deviceAgreementBean.setLocalCommunicationChannels(channel);
                // No attributes are set for broadcast devices.
                deviceAgreementBean.setProperty(createBleProperty(libDevice, bleDevice.getFlutterDevice()));

            }
        }

        return deviceAgreementBean;
    }

    /**
     * The member ids are copied into a new list, so later changes to the bean's list do not touch
     * the group; the property map is always empty.
     */
    public static ControlMessages.GroupAgreementBean transFormationFlutterGroup(FlutterAppData.FlutterGroup flutterGroup) {
        ControlMessages.GroupAgreementBean result = new ControlMessages.GroupAgreementBean();
        result.setEntityType(flutterGroup.getEntityType());
        result.setId(flutterGroup.getGroupId());
        result.setProperty(new HashMap<>());
        result.setGroupDeviceIds(new ArrayList<>(flutterGroup.getGroupDevices()));
        result.setName(flutterGroup.getName());
        return result;
    }

    /**
     * Builds a scan result. A ZGHBDevice keeps its own device name and firmware version. A
     * NonConnectHBDevice is named after its MAC without colons ("AA:BB:CC:DD:EE:FF" gives
     * "AABBCCDDEEFF") and uses its firmware id as its version. Any other type throws. The detail
     * map holds library fields only, since no Flutter record is passed.
     */
    public static DeviceProvisionMessages.NativeSearchDevice transFormationFromBaseDevice(BaseDevice baseDevice) {
        DeviceProvisionMessages.NativeSearchDevice device = new DeviceProvisionMessages.NativeSearchDevice();

        String mac = baseDevice.getMacAddress();
        if (baseDevice instanceof ZGHBDevice) {
            ZGHBDevice zghbDevice = (ZGHBDevice) baseDevice;
            device.setName(zghbDevice.getDeviceName());
            device.setEntityType(ENTITY_TYPE_BLE);
            device.setMacAddress(mac);
            device.setFirmwareVer((long) zghbDevice.getFirmwareVer());
            device.setProductId((long) zghbDevice.getProductId());
        } else if (baseDevice instanceof NonConnectHBDevice) {
            NonConnectHBDevice nonConnectHBDevice = (NonConnectHBDevice) baseDevice;
            device.setName(mac.replace(":", ""));
            device.setEntityType(ENTITY_TYPE_BROADCAST_BLUE);
            device.setMacAddress(mac);
            device.setFirmwareVer((long) nonConnectHBDevice.getFirmwareId());
            device.setProductId((long) nonConnectHBDevice.getProductId());
        } else {
            throw new RuntimeException("Can't resolve device: " + baseDevice);
        }
        device.setDetail(createBleProperty(baseDevice, null));
        return device;
    }

    public static ControlMessages.DeviceAgreementBean transFormationFromBaseDevice(BaseDeviceInfo baseDeviceInfo) {
        ControlMessages.DeviceAgreementBean deviceAgreementBean = new ControlMessages.DeviceAgreementBean();
        deviceAgreementBean.setDeviceType((long) baseDeviceInfo.getDeviceType());
        // The MAC address serves as both the id and the MAC of the bean.
        deviceAgreementBean.setId(baseDeviceInfo.getMacAddress());
        deviceAgreementBean.setEntityType(ENTITY_TYPE);
        deviceAgreementBean.setMacAddress(baseDeviceInfo.getMacAddress());
        deviceAgreementBean.setName(baseDeviceInfo.getName());
        deviceAgreementBean.setProductId((long) baseDeviceInfo.getProductInfo().getProductId());
        if (baseDeviceInfo.getDeviceState() != null) {
            // Two-state switches send a three-byte state built from hex: "81", "00", then "23"
            // when on or "24" when off, so a powered-on switch gives 0x81 0x00 0x23. Other states
            // send their own state data, and a null state leaves it unset.
            if (baseDeviceInfo.getDeviceState() instanceof DeviceState2Switch) {
                deviceAgreementBean.setStateData(HexUtil.hexToBytes("81" + "00" + (baseDeviceInfo.isPowerOn() ? "23" : "24")));
            } else {
                deviceAgreementBean.setStateData(baseDeviceInfo.getDeviceState().getStateData());
            }
        }
        deviceAgreementBean.setVersion((long) baseDeviceInfo.getLedVersionNum());

        HashMap<Object, Object> property = new HashMap<>();
        property.put("moduleID", baseDeviceInfo.getModuleInfo().moduleId);
        property.put("firmwareVer", baseDeviceInfo.getFirmwareVersion());
        deviceAgreementBean.setProperty(property);

        ArrayList<String> channels = new ArrayList<>();
        // Each local status maps to its channels, with BLE then TCP for the combined one; any
        // other status, such as remote-only or offline, yields an empty list.
        if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            channels.add(CommunicationChannels.BLE.name());
        } else if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            channels.add(CommunicationChannels.TCP.name());
        } else if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_Wifi_BLE) {
            channels.add(CommunicationChannels.BLE.name());
            channels.add(CommunicationChannels.TCP.name());
        }

        deviceAgreementBean.setLocalCommunicationChannels(channels);
        ArrayList<String> remoteChannels = new ArrayList<>();
        // A remote-online device lists MQTT first when MQTT control is enabled, and HTTP in every
        // case; otherwise the remote list is empty.
        if (baseDeviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            if (ConnectionManager.getCurrent().isMqttControlEnable()) {
                remoteChannels.add(CommunicationChannels.MQTT.name());
            }
            remoteChannels.add(CommunicationChannels.HTTP.name());
        }
        deviceAgreementBean.setRemoteCommunicationChannels(remoteChannels);
        return deviceAgreementBean;
    }

    /**
     * All three local statuses collapse to OnlineLocal, and Connecting is reported as OffLine. A
     * status not listed leaves the connection status unset. A device with no state yet (one still
     * connecting) leaves deviceState unset.
     */
    public static Messages.DeviceInfoBase transFormationFromDevice(BaseDeviceInfo baseDeviceInfo) {
        Messages.DeviceInfoBase deviceInfo = new Messages.DeviceInfoBase();
        // The connection status must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (baseDeviceInfo.getConnectionStatus()) {
            case OnLineLocal_Wifi:
            case OnlineLocal_BLE:
            case OnlineLocal_Wifi_BLE:
                deviceInfo.setConnectionStatus(ConnectionStatus.OnlineLocal.getValue());
                break;
            case OnLineRemoteOnly:
                deviceInfo.setConnectionStatus(ConnectionStatus.OnLineRemote.getValue());
                break;
            case OffLine:
            case Connecting:
                deviceInfo.setConnectionStatus(ConnectionStatus.OffLine.getValue());
                break;
        }
        deviceInfo.setDeviceType((long) baseDeviceInfo.getDeviceType());
        deviceInfo.setMacAddress(baseDeviceInfo.getMacAddress());
        if (baseDeviceInfo.getDeviceState() != null) deviceInfo.setDeviceState(transFormationFromDeviceState(baseDeviceInfo.getDeviceState()));
        return deviceInfo;
    }

    /**
     * Produces one entry per input in the same order; an empty list gives an empty list.
     */
    public static List<Messages.DeviceInfoBase> transFormationFromDeviceList(ArrayList<BaseDeviceInfo> deviceInfoArrayList) {
        ArrayList<Messages.DeviceInfoBase> flutterDeviceList = new ArrayList<>();
        for (BaseDeviceInfo baseDeviceInfo : deviceInfoArrayList) {
            Messages.DeviceInfoBase deviceInfo = transFormationFromDevice(baseDeviceInfo);
            flutterDeviceList.add(deviceInfo);
        }
        return flutterDeviceList;
    }

    /**
     * Each value is reduced to an unsigned byte in 0..255. The boxed values go through byteValue()
     * first, so 300 becomes 44 and a stored -1 becomes 255.
     */
    public static Messages.DeviceState transFormationFromDeviceState(DeviceState deviceState) {
        Messages.DeviceState deviceState1 = new Messages.DeviceState();
        deviceState1.setIsOpen(deviceState.isOpen());
        deviceState1.setValue1((long) (deviceState.value1.byteValue() & 0xff));
        // value2 is masked directly, keeping its low eight bits, so -1 gives 255.
        deviceState1.setValue2((long) (deviceState.value2 & 0xff));
        deviceState1.setValue3((long) (deviceState.value3.byteValue() & 0xff));
        deviceState1.setValue4((long) (deviceState.value4.byteValue() & 0xff));
        deviceState1.setValue5((long) (deviceState.value5.byteValue() & 0xff));
        deviceState1.setValue6((long) (deviceState.value6.byteValue() & 0xff));
        deviceState1.setValue7((long) (deviceState.value7.byteValue() & 0xff));
        deviceState1.setValueKeep1((long) (deviceState.valueKeep1.byteValue() & 0xff));
        deviceState1.setValueKeep2((long) (deviceState.valueKeep2.byteValue() & 0xff));
        return deviceState1;
    }


    /**
     * Group members are listed by MAC address in the group's device order; unlike the Flutter
     * group conversion, no property map is set.
     */
    public static ControlMessages.GroupAgreementBean transFormationFromGroupInfo(DeviceGroup deviceGroup) {
        ControlMessages.GroupAgreementBean groupAgreementBean = new ControlMessages.GroupAgreementBean();
        groupAgreementBean.setEntityType(ENTITY_TYPE);
        groupAgreementBean.setId(deviceGroup.getUniId());
        groupAgreementBean.setName(deviceGroup.getName());
        ArrayList<String> deviceMacList = new ArrayList<>();
        for (BaseDeviceInfo baseDeviceInfo : deviceGroup.getDevices()) {
            deviceMacList.add(baseDeviceInfo.getMacAddress());
        }
        groupAgreementBean.setGroupDeviceIds(deviceMacList);
        return groupAgreementBean;
    }
}
