package com.welrerio.wifi.Device;

import android.app.Activity;
import android.graphics.Color;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Device.capability.DeviceBeadsInfo;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Device.capability.SymphonyDevice;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.Device.features.WiringListDevice;
import com.welrerio.wifi.Device.types.BulbDeviceType;
import com.welrerio.wifi.Device.types.RgbDeviceType;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A device known to the app: its identity (MAC address, IP address, module id, firmware and LED
 * version, name), how it can be reached (on the LAN, over BLE, through the server) and the last
 * state it reported. DeviceFactory makes the subclass that matches the device type byte. The
 * setters that take a colour, white level or mode update the kept state after a command was sent,
 * so the lists show the change before the device reports it; a device that has reported no state
 * yet keeps none.
 * <p>
 * Devices travel between screens as the Serializable "BaseDeviceInfo" extra; the power listener
 * stays behind.
 */
public abstract class BaseDeviceInfo implements Serializable {

    /**
     * How the device can be reached now, from the local, BLE and remote statuses. A device
     * reachable locally is local even when the server also sees it.
     */
    public enum ConnectionStatus {
        OnLineLocal_Wifi,
        OnlineLocal_BLE,
        OnlineLocal_Wifi_BLE,
        OnLineRemoteOnly,
        Connecting,
        OffLine,
    }

    /**
     * The TCP session on the LAN.
     */
    public enum ConnectionStatusLocal {
        LocalNotFound(0),
        LocalConnecting(1),
        LocalConnected(2),
        LocalFailed(3);

        private final int value;

        ConnectionStatusLocal(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What the server reports about the device.
     */
    public enum ConnectionStatusRemote {
        RemoteNotFound(0),
        RemoteOnLine(1),
        RemoteOffLine(2);

        private final int value;

        ConnectionStatusRemote(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The BLE connection of a device that is reached over BLE.
     */
    public enum ConnectionStatusBle {
        BleOffline,
        BleConnecting,
        BleOnline,
    }

    /**
     * What a powered device shows, read from its state: a colour, a white (warm, cool or both) or
     * colour and white together. None is anything else, such as a running mode.
     */
    public enum StatusModeType {
        StatusModeType_RGB,
        StatusModeType_RGB_W_Both,
        StatusModeType_Warm,
        StatusModeType_Cool,
        StatusModeType_CCT,
        StatusModeType_None,
    }

    /**
     * Told when the device's power changes, through a command or a reported state.
     */
    public interface PowerStateListener {
        void onPowerStateChanged(boolean powerOn);
    }

    /**
     * The Wi-Fi module, named by the module id it reports (for example "AK001-ZJ2145"): its model
     * before the "-" (ModuleType), its hardware version the second to last character after it.
     * Modules of hardware version 5 and up are protected: their AT commands answer only in command
     * mode, they answer the device log query, and their cloud key takes a fresh id. The MHB and MHC
     * models reach the servers named after them, the others ra8816, or ra8815 below hardware
     * version 4.
     */
    public static class ModuleInfo {
        public final String moduleId;

        ModuleInfo(String moduleId) {
            this.moduleId = moduleId;
        }

        /**
         * -1 for a module id without the hardware part.
         */
        private int hardwareVersion() {
            int dash = moduleId == null ? -1 : moduleId.indexOf('-');
            return dash < 0 || moduleId.length() - dash <= 2 ? -1 : Character.digit(moduleId.charAt(moduleId.length() - 2), 10);
        }

        private boolean isProtected() {
            return hardwareVersion() >= 5;
        }

        /**
         * The module model, the part of the id before "-" (ModuleType).
         */
        public String getModuleType() {
            return ModuleType.Companion.fromModuleId(moduleId).toString();
        }

        /**
         * The cloud server the module reaches for remote control, as its remote AT command takes
         * it: transport, port and host.
         */
        public String getRemoteParam() {
            String model = getModuleType().toUpperCase();
            if (model.startsWith("MHB")) {
                return ServerEndpoints.mhb8805Address;
            } else if (model.startsWith("MHC")) {
                return ServerEndpoints.mhc8806Address;
            }
            int hardware = hardwareVersion();
            return hardware >= 0 && hardware < 4 ? ServerEndpoints.ra8815Address : ServerEndpoints.ra8816Address;
        }

        /**
         * True for a module that names itself, which the LAN firmware update can address.
         */
        public boolean isOtaSupported() {
            return moduleId != null && !moduleId.isEmpty();
        }

        /**
         * True for a protected module that must be put into command mode before its AT
         * commands.
         */
        public boolean requiresAuth() {
            return isProtected();
        }

        /**
         * True for a module whose cloud secret key takes a fresh id after it: a protected one.
         */
        public boolean isUuidRequired() {
            return isProtected();
        }

        /**
         * True for a module that answers the device log query on port 5577 on the LAN: a
         * protected one.
         */
        public boolean isQuerySupported() {
            return isProtected();
        }
    }

    /**
     * The command protocol the device speaks. Devices of LED version 10 and up speak the new one
     * (version 2, the protocol byte the framed transports send them); older ones version 1. rank
     * orders devices by what they understand, lowest first.
     */
    public static class ProtocolInfo {
        public final int rank;
        private final int version;

        ProtocolInfo(int version) {
            this.version = version;
            this.rank = version;
        }

        public int getVersion() {
            return version;
        }

        public boolean isNewProtocol() {
            return version >= 2;
        }
    }

    /**
     * What the device is, as the Flutter pages and the feedback report name it: its product id is
     * its device type, its id its MAC address, its version the LED version.
     */
    public static class ProductInfo {
        private final int productId;
        private final String id;
        private final int version;
        private final String firmwareVersion;

        ProductInfo(int productId, String id, int version, String firmwareVersion) {
            this.productId = productId;
            this.id = id;
            this.version = version;
            this.firmwareVersion = firmwareVersion;
        }

        public int getProductId() {
            return productId;
        }

        public String getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }
    }

    /**
     * The firmware the device runs, read from its version string "TT_VV" (device type and firmware
     * number in hex, as AT+LVER reports it); a string without a hex number there falls back to the
     * LED version.
     */
    public static class FirmwareInfo {
        private final int version;

        FirmwareInfo(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * The module's hardware, read from the end of its module id: "AK001-ZJ2145" is hardware
     * version "4", sub version 5.
     */
    public static class HardwareInfo {
        public final String version;
        public final int subVersion;

        HardwareInfo(String version, int subVersion) {
            this.version = version;
            this.subVersion = subVersion;
        }
    }

    /**
     * The group types, one bit each, that a device can share with devices of other types.
     */
    private static final int MULTI_DEVICE_TYPES = 0x1000000 | 0x2000000 | 0x4000000 | 0x8000000
            | 0x10000000 | 0x20000000;

    private final int deviceType;
    private String macAddress;
    private String ipAddress;
    private String moduleId;
    private String moduleType;
    private String firmwareVersion;
    private String name;
    private int ledVersionNum;
    private int status;
    private String extraInfo;
    private String storedData;
    private int routerRssi;
    private int tryCount;
    private int wiringType;
    private int wiringOrder;
    private int level;
    private int indexedLevel;
    private int param1;
    private int param2;
    private int intParam;
    private byte lastCommand;
    private ConnectionStatusLocal connectionStatusLocal = ConnectionStatusLocal.LocalNotFound;
    private ConnectionStatusRemote connectionStatusRemote = ConnectionStatusRemote.RemoteNotFound;
    private ConnectionStatusBle connectionStatusBle;
    private DeviceState deviceState;
    private transient PowerStateListener powerStateListener;

    protected BaseDeviceInfo(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Takes over everything known about the device from the one it replaces.
     */
    void copyFrom(BaseDeviceInfo other) {
        macAddress = other.macAddress;
        ipAddress = other.ipAddress;
        moduleId = other.moduleId;
        moduleType = other.moduleType;
        firmwareVersion = other.firmwareVersion;
        name = other.name;
        ledVersionNum = other.ledVersionNum;
        status = other.status;
        extraInfo = other.extraInfo;
        storedData = other.storedData;
        routerRssi = other.routerRssi;
        tryCount = other.tryCount;
        wiringType = other.wiringType;
        wiringOrder = other.wiringOrder;
        level = other.level;
        indexedLevel = other.indexedLevel;
        param1 = other.param1;
        param2 = other.param2;
        intParam = other.intParam;
        lastCommand = other.lastCommand;
        connectionStatusLocal = other.connectionStatusLocal;
        connectionStatusRemote = other.connectionStatusRemote;
        connectionStatusBle = other.connectionStatusBle;
        deviceState = other.deviceState;
        powerStateListener = other.powerStateListener;
    }

    // region -- device lists

    /**
     * The devices reachable on the LAN or over BLE.
     */
    public static ArrayList<BaseDeviceInfo> filterLocalDevices(ArrayList<BaseDeviceInfo> devices) {
        ArrayList<BaseDeviceInfo> list = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (device.isConnected()) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * The devices reachable only through the server.
     */
    public static ArrayList<BaseDeviceInfo> filterRemoteDevices(ArrayList<BaseDeviceInfo> devices) {
        ArrayList<BaseDeviceInfo> list = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (device.getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * The device a screen for several devices reads from: the first local one, else the first
     * remote one, else the first one. Null for an empty list.
     */
    public static BaseDeviceInfo pickPrimary(ArrayList<BaseDeviceInfo> devices) {
        for (BaseDeviceInfo device : devices) {
            if (device.isConnected()) {
                return device;
            }
        }
        for (BaseDeviceInfo device : devices) {
            if (device.getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly) {
                return device;
            }
        }
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * True for a group type (0x1000000 to 0x20000000), which stands for devices of several types.
     */
    public static boolean isMultiDeviceType(int deviceType) {
        return deviceType != 0 && (deviceType & MULTI_DEVICE_TYPES) == deviceType;
    }

    /**
     * Whether a long press on the power button of devices of this type opens the fade-over-time
     * choice: types 0x07 and 0x25, which take every set type of the unite command
     * (FragmentUniteControl).
     */
    public static boolean supportsLongPressPower(int deviceType) {
        return deviceType == 0x07 || deviceType == 0x25;
    }

    // endregion

    // region -- identity

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * The IC family the strip setting lists IC types for: the device type.
     */
    public int getLedLimit() {
        return deviceType;
    }

    /**
     * The name of the device type, offered when a group's type is picked.
     */
    public abstract String getTypeName();

    /**
     * The group types (see isMultiDeviceType) this device belongs to; 0 for none. They are
     * 0x1000000 colour without white, 0x2000000 warm white, 0x4000000 warm and cool white,
     * 0x8000000 colour with white, 0x10000000 colour with or without white and 0x20000000 the
     * symphony strips, as the colour screen builds their tabs.
     */
    public int getTypeFlags() {
        return 0;
    }

    /**
     * True when a control screen opened for deviceType, a device type or a group type, controls
     * this device.
     */
    public boolean matchesType(int deviceType) {
        if (isMultiDeviceType(deviceType)) {
            return (getTypeFlags() & deviceType) == deviceType;
        }
        return this.deviceType == deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * The name the user gave the device, else the name of its type.
     */
    public String getName() {
        return name != null ? name : getTypeName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The LED controller's version, byte 10 of the state reply.
     */
    public int getLedVersionNum() {
        return ledVersionNum;
    }

    public void setLedVersionNum(int ledVersionNum) {
        this.ledVersionNum = ledVersionNum;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public ModuleInfo getModuleInfo() {
        return new ModuleInfo(moduleId);
    }

    /**
     * True for the AK modules, whose module id starts with "AK".
     */
    public boolean isAkModule() {
        return moduleId != null && moduleId.startsWith("AK");
    }

    public ProductInfo getProductInfo() {
        return new ProductInfo(getDeviceType(), macAddress, ledVersionNum, firmwareVersion);
    }

    public ProtocolInfo getProtocolInfo() {
        return new ProtocolInfo(ledVersionNum >= 10 ? 2 : 1);
    }

    /**
     * The status carried by a device added from a QR code.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * The device's saved settings, kept when the device is set up again.
     */
    public String getStoredData() {
        return storedData;
    }

    public void setStoredData(String storedData) {
        this.storedData = storedData;
    }

    /**
     * The strength of the device's Wi-Fi signal as the server last reported it.
     */
    public void setRouterRssi(int routerRssi) {
        this.routerRssi = routerRssi;
    }

    /**
     * How many times in a row the LAN connection failed.
     */
    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /**
     * The type of device the server files firmware under: the device type.
     */
    public int getDeviceCategory() {
        return deviceType;
    }

    /**
     * The variant within the device type: the LED version.
     */
    public int getDeviceSubType() {
        return ledVersionNum;
    }

    /**
     * The second line of the device's entry in the list: its type.
     */
    public String getDetailText() {
        return getTypeName();
    }

    /**
     * The icon of the device's entry in the list, tinted with getIconColor.
     */
    public int getIconResId() {
        return R.drawable.ic_device_light;
    }

    // endregion

    // region -- firmware

    /**
     * Null while the device has reported neither a firmware version nor its LED version.
     */
    public FirmwareInfo getFirmwareInfo() {
        if (firmwareVersion == null || firmwareVersion.isEmpty()) {
            return ledVersionNum > 0 ? new FirmwareInfo(ledVersionNum) : null;
        }
        String[] parts = firmwareVersion.split("_");
        try {
            return new FirmwareInfo(parts.length > 1 ? Integer.parseInt(parts[1], 16) : ledVersionNum);
        } catch (NumberFormatException e) {
            return new FirmwareInfo(ledVersionNum);
        }
    }

    /**
     * Empty values for a module id without the hardware part.
     */
    public HardwareInfo getHardwareInfo() {
        int dash = moduleId == null ? -1 : moduleId.indexOf('-');
        String hardware = dash < 0 ? "" : moduleId.substring(dash + 1);
        if (hardware.length() < 2) {
            return new HardwareInfo("", 0);
        }
        int subVersion = Character.digit(hardware.charAt(hardware.length() - 1), 10);
        return new HardwareInfo(hardware.substring(hardware.length() - 2, hardware.length() - 1), Math.max(subVersion, 0));
    }

    /**
     * The module model the server files firmware under: the part of the module id before "-"
     * (ModuleType), unless setModuleType replaced it.
     */
    public String getModuleType() {
        return moduleType != null ? moduleType : ModuleType.Companion.fromModuleId(moduleId).toString();
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    /**
     * The device's module and firmware for a firmware check, filed under the given module type.
     */
    public ModuleDetailInfo getModuleDetailInfo(String moduleType) {
        ModuleDetailInfo info = new ModuleDetailInfo();
        info.deviceType = deviceType;
        info.moduleType = moduleType;
        info.firmwareVer = firmwareVersion;
        FirmwareInfo firmware = getFirmwareInfo();
        info.firmwareVerNum = firmware == null ? 0 : firmware.getVersion();
        info.ledVersionNum = ledVersionNum;
        return info;
    }

    /**
     * The device's module and firmware for a firmware check, from a firmware version the module
     * or the server gave ("TT_VV"; firmware number 0 when it has none), under the device's module
     * type.
     */
    public ModuleDetailInfo parseModuleDetail(String firmwareVer) {
        ModuleDetailInfo info = new ModuleDetailInfo();
        info.deviceType = deviceType;
        info.moduleType = getModuleType();
        info.firmwareVer = firmwareVer;
        String[] parts = firmwareVer == null ? new String[0] : firmwareVer.split("_");
        try {
            info.firmwareVerNum = parts.length > 1 ? Integer.parseInt(parts[1], 16) : 0;
        } catch (NumberFormatException e) {
            info.firmwareVerNum = 0;
        }
        info.ledVersionNum = ledVersionNum;
        return info;
    }

    // endregion

    // region -- control screen

    /**
     * The screen that controls the device: the bulb screen for bulbs, else the colour screen.
     * Types with a screen of their own override it.
     */
    public Class<? extends Activity> getControlActivityClass() {
        if (this instanceof BulbDeviceType || this instanceof RgbDeviceType) {
            return ActivityTabForBulb.class;
        }
        return ActivityTabForRGB.class;
    }

    /**
     * The tabs of the colour screen for the device: colour, scenes and, unless every device is
     * reached only through the server, music and the phone microphone.
     */
    public ArrayList<DeviceMenuItem> getMenuItems(boolean notOnlyRemote) {
        return DeviceFactory.tabsForType10000000(notOnlyRemote, false, false);
    }

    // endregion

    // region -- connection

    public ConnectionStatusLocal getConnectionStatusLocal() {
        return connectionStatusLocal;
    }

    public void setConnectionStatusLocal(ConnectionStatusLocal connectionStatusLocal) {
        this.connectionStatusLocal = connectionStatusLocal;
    }

    public ConnectionStatusRemote getConnectionStatusRemote() {
        return connectionStatusRemote;
    }

    public void setConnectionStatusRemote(ConnectionStatusRemote connectionStatusRemote) {
        this.connectionStatusRemote = connectionStatusRemote;
    }

    /**
     * Null for a device that is not reached over BLE.
     */
    public ConnectionStatusBle getConnectionStatusBle() {
        return connectionStatusBle;
    }

    public void setConnectionStatusBle(ConnectionStatusBle connectionStatusBle) {
        this.connectionStatusBle = connectionStatusBle;
    }

    public boolean isBleDevice() {
        return connectionStatusBle != null;
    }

    public ConnectionStatus getConnectionStatus() {
        boolean wifi = connectionStatusLocal == ConnectionStatusLocal.LocalConnected;
        boolean ble = connectionStatusBle == ConnectionStatusBle.BleOnline;
        if (wifi && ble) {
            return ConnectionStatus.OnlineLocal_Wifi_BLE;
        } else if (wifi) {
            return ConnectionStatus.OnLineLocal_Wifi;
        } else if (ble) {
            return ConnectionStatus.OnlineLocal_BLE;
        } else if (connectionStatusRemote == ConnectionStatusRemote.RemoteOnLine) {
            return ConnectionStatus.OnLineRemoteOnly;
        } else if (connectionStatusLocal == ConnectionStatusLocal.LocalConnecting
                || connectionStatusBle == ConnectionStatusBle.BleConnecting) {
            return ConnectionStatus.Connecting;
        }
        return ConnectionStatus.OffLine;
    }

    /**
     * Reachable on the LAN or over BLE.
     */
    public boolean isConnected() {
        ConnectionStatus status = getConnectionStatus();
        return status == ConnectionStatus.OnLineLocal_Wifi || status == ConnectionStatus.OnlineLocal_BLE
                || status == ConnectionStatus.OnlineLocal_Wifi_BLE;
    }

    /**
     * Reachable now, locally or through the server.
     */
    public boolean isControllable() {
        return isConnected() || getConnectionStatus() == ConnectionStatus.OnLineRemoteOnly;
    }

    public boolean isRemoteOnline() {
        return connectionStatusRemote == ConnectionStatusRemote.RemoteOnLine;
    }

    /**
     * True once remote access works, seen from the server reporting the device.
     */
    public boolean isRemoteEnabled() {
        return isRemoteOnline();
    }

    /**
     * Found on the LAN (at an address there, before its session connects), known to the server or
     * reached over BLE, so it belongs in the device list.
     */
    public boolean isAvailable() {
        return connectionStatusLocal != ConnectionStatusLocal.LocalNotFound || (ipAddress != null && !ipAddress.isEmpty())
                || connectionStatusRemote != ConnectionStatusRemote.RemoteNotFound
                || isBleDevice();
    }

    // endregion

    // region -- state

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        boolean wasOn = isPowerOn();
        this.deviceState = deviceState;
        notifyPower(wasOn);
    }

    public void setPowerStateListener(PowerStateListener powerStateListener) {
        this.powerStateListener = powerStateListener;
    }

    private void notifyPower(boolean wasOn) {
        boolean on = isPowerOn();
        if (on != wasOn && powerStateListener != null) {
            powerStateListener.onPowerStateChanged(on);
        }
    }

    /**
     * False while no state is known.
     */
    public boolean isPowerOn() {
        return deviceState != null && deviceState.isOpen();
    }

    public void setPowerOn(boolean powerOn) {
        if (deviceState == null) {
            return;
        }
        boolean wasOn = isPowerOn();
        deviceState.setOpen(powerOn);
        notifyPower(wasOn);
    }

    /**
     * The mode byte of the state (0x61 a static colour, 0x60 a custom mode, a built-in mode's
     * number).
     */
    public void setCurrentMode(byte mode) {
        if (deviceState != null) {
            deviceState.setMode(mode);
        }
    }

    /**
     * A static colour given as an RGB int.
     */
    public void setColor(int color) {
        if (deviceState != null) {
            deviceState.setColor(color, 0xF0);
        }
    }

    public void setWarmWhite(int warm) {
        if (deviceState != null) {
            deviceState.setWhite(warm, -1);
        }
    }

    public void setColdWhite(int cold) {
        if (deviceState != null) {
            deviceState.setWhite(-1, cold);
        }
    }

    public void setWarmCold(int warm, int cold) {
        if (deviceState != null) {
            deviceState.setWhite(warm, cold);
        }
    }

    /**
     * The brightness of a ceiling light's white, in percent.
     */
    public void setWhiteBrightness(int brightness) {
        if (deviceState != null) {
            deviceState.setBrightness(brightness);
        }
    }

    public StatusModeType getStatusModeType() {
        if (deviceState == null || deviceState.value1 != 0x61) {
            return StatusModeType.StatusModeType_None;
        }
        if (deviceState.valueKeep2 == 0x0F) {
            if (getWarmValue() > 0 && getCoolValue() > 0) {
                return StatusModeType.StatusModeType_CCT;
            }
            return getCoolValue() > 0 ? StatusModeType.StatusModeType_Cool : StatusModeType.StatusModeType_Warm;
        }
        return deviceState.valueKeep2 == 0xFF ? StatusModeType.StatusModeType_RGB_W_Both : StatusModeType.StatusModeType_RGB;
    }

    /**
     * The warm white level, 0..255; 0 while no state is known.
     */
    public int getWarmValue() {
        return deviceState == null ? 0 : deviceState.value7;
    }

    /**
     * The cold white level, 0..255; 0 while no state is known.
     */
    public int getCoolValue() {
        return deviceState == null ? 0 : deviceState.valueKeep1;
    }

    /**
     * The white brightness in percent; 0 while no state is known.
     */
    public int getBrightnessValue() {
        return deviceState == null ? 0 : deviceState.brightness;
    }

    /**
     * The colour the device's icon takes in the list: the colour it shows, white while it shows
     * white or a mode, grey while it is off.
     */
    public int getIconColor() {
        if (!isPowerOn()) {
            return Color.rgb(128, 128, 128);
        }
        StatusModeType mode = getStatusModeType();
        if (mode == StatusModeType.StatusModeType_RGB || mode == StatusModeType.StatusModeType_RGB_W_Both) {
            return Color.rgb(deviceState.red, deviceState.green, deviceState.blue);
        }
        return Color.WHITE;
    }

    // endregion

    // region -- values last sent

    /**
     * The level last sent with the level command; 0 before any.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setIndexedLevel(int indexedLevel) {
        this.indexedLevel = indexedLevel;
    }

    public void setDualParams(int param1, int param2) {
        this.param1 = param1;
        this.param2 = param2;
    }

    public void setIntParam(int intParam) {
        this.intParam = intParam;
    }

    /**
     * The opcode of the last command sent to the device (0x62 for the music data).
     */
    public void setLastCommand(byte lastCommand) {
        this.lastCommand = lastCommand;
    }

    // endregion

    // region -- wiring

    /**
     * The wiring chosen for the device: the colour order of the wiring type popup, or the IC type
     * of the wiring setting popup, whose colour order is kept as the wiring order. 0 while none
     * was chosen.
     */
    public int getWiringType() {
        return wiringType;
    }

    public void setWiringType(int wiringType) {
        this.wiringType = wiringType;
    }

    public int getWiringOrder() {
        return wiringOrder;
    }

    public void setWiringOrder(int wiringOrder) {
        this.wiringOrder = wiringOrder;
    }

    /**
     * True for a device that must have a wiring type before it can be controlled: type 0x25, whose
     * wiring the wiring type popup sets.
     */
    public boolean requiresWiringType() {
        return deviceType == 0x25;
    }

    /**
     * True for a device that takes the wiring type popup's command: the devices that need a
     * wiring type.
     */
    public boolean acceptsWiringType() {
        return requiresWiringType();
    }

    /**
     * True when the device menu offers the wiring setting: a strip with IC types or a device with
     * a list of colour orders.
     */
    public boolean hasWiringSetting() {
        return isSymphonyDevice() || isWiringListDevice();
    }

    public boolean isSymphonyDevice() {
        return this instanceof SymphonyDevice;
    }

    public boolean isWiringListDevice() {
        return this instanceof WiringListDevice;
    }

    // endregion

    // region -- capabilities

    /**
     * True for the symphony (addressable) strips.
     */
    public boolean isSymphony() {
        return false;
    }

    /**
     * True when the strip setting (LED count and IC type) applies to the device.
     */
    public boolean supportsSymphonySetting() {
        return this instanceof DeviceCalibrationInfo;
    }

    public boolean supportsLedCount() {
        return this instanceof DeviceCalibrationInfo;
    }

    public boolean supportsBeads() {
        return this instanceof DeviceBeadsInfo;
    }

    public boolean isCalibrationSupported() {
        return this instanceof DeviceCalibrationInfo;
    }

    /**
     * True when the device reports its bead (LED) layout, so a bead count can be kept for it.
     */
    public boolean isBeadsReady() {
        return this instanceof DeviceBeadsInfo;
    }

    public CandleSupportedType getCandleSupportedType() {
        return CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE;
    }

    /**
     * False for a device whose type the app does not know.
     */
    public boolean canJoinGroup() {
        return true;
    }

    /**
     * False for a device whose type the app does not know, which no control screen serves.
     */
    public boolean isCapable() {
        return true;
    }

    /**
     * True for a device that a scene must switch on before its other commands take effect: one
     * switched with the unite command, whose colour, white and mode commands keep its power.
     */
    public boolean needsPowerOnFirst() {
        return usesTimedPowerCommand();
    }

    /**
     * True for a device switched with the timed power (unite) command instead of the plain one:
     * the types of supportsLongPressPower and the devices of the new protocol.
     */
    public boolean usesTimedPowerCommand() {
        return supportsLongPressPower(deviceType) || getProtocolInfo().isNewProtocol();
    }

    /**
     * True for a device that can switch slowly (fade) on the delay menu: one that takes the unite
     * command.
     */
    public boolean supportsSlowSwitch() {
        return usesTimedPowerCommand();
    }

    public boolean canLongPressPower() {
        return usesTimedPowerCommand();
    }

    /**
     * True for a device whose list entry shows no power button. Every device type in the app
     * shows one.
     */
    public boolean isPowerControlHidden() {
        return false;
    }

    /**
     * The actions a scene step offers for the device besides off, on and candle, by the action
     * ids the scene editor handles, from its group types: a white light warm white (3), warm and
     * cool (4), cool white (7), white levels (9) and colour temperature (10); a colour light colour
     * (2), with a white channel also warm white (3) and colour and white (8), then built-in mode (5)
     * and custom mode (6).
     */
    public ArrayList<ListValueItem> getSceneActionItems() {
        ArrayList<ListValueItem> items = new ArrayList<>();
        int flags = getTypeFlags();
        int[] actions = (flags & 0x4000000) != 0 ? new int[]{3, 4, 7, 9, 10}
                : (flags & 0x8000000) != 0 ? new int[]{2, 3, 8, 5, 6} : new int[]{2, 5, 6};
        for (int action : actions) {
            items.add(new ListValueItem(action, SceneDetailItem.getActionName(deviceType, action)));
        }
        return items;
    }

    /**
     * True for a device whose control screen offers the assist (all white) switch: one with a white
     * channel beside its colours, in the colour-with-white group.
     */
    public boolean isAssistSupported() {
        return (getTypeFlags() & 0x8000000) != 0;
    }

    // endregion

    // region -- module

    /**
     * True for a module that answers the access point query only in command mode: a protected
     * module.
     */
    public boolean useAlternateApQuery() {
        return getModuleInfo().requiresAuth();
    }

    /**
     * True for a module model of neither the AK nor the MH family, which the app can't set up.
     */
    public static boolean isUnsupportedModule(ModuleType moduleType) {
        String model = moduleType.toString().toUpperCase();
        return !model.startsWith("AK") && !model.startsWith("MH");
    }

    /**
     * True for a module whose MACID must be read before it is set up: a protected one.
     */
    public static boolean requiresSecurityId(String moduleId) {
        return new ModuleInfo(moduleId).isProtected();
    }

    /**
     * The login of a protected module or firmware: the password and the account name the user
     * signed in with ("AccountUserPwd", "AccountUserID").
     */
    public String getPassword() {
        return AppSettings.getInstance().getString("AccountUserPwd", "");
    }

    public String getAccount() {
        return AppSettings.getInstance().getString("AccountUserID", "");
    }

    /**
     * The cloud secret key a module stores as it joins the router: the id of the signed-in
     * account, which the cloud binds the module to; empty without one, and then none is stored.
     */
    public String getSecretKey() {
        return AppSettings.getInstance().getUserId();
    }

    /**
     * True for a module whose remote access needs a login: a protected one.
     */
    public boolean isSecureModule() {
        return getModuleInfo().requiresAuth();
    }

    /**
     * True for firmware whose remote access needs a login: the firmware that encrypts its LAN
     * channel (LED version 7 to 9, EncryptedTransport).
     */
    public boolean isSecureFirmware() {
        return ledVersionNum >= 7 && ledVersionNum < 10;
    }

    /**
     * True for a device with the extended remote information: one of the new protocol.
     */
    public boolean hasExtendedRemoteInfo() {
        return getProtocolInfo().isNewProtocol();
    }

    /**
     * True for a module that can join a 5 GHz network: a protected one. Other modules confirm
     * such a network first.
     */
    public boolean is5GhzSupported() {
        return getModuleInfo().isProtected();
    }

    /**
     * True for a module set up in router mode, joining with WPA2PSK/AES: the MH models.
     */
    public boolean isRouterMode() {
        return getModuleType().toUpperCase().startsWith("MH");
    }

    /**
     * True for a router mode module that takes the cloud secret key as it joins: the MHC models.
     */
    public boolean isDirectMode() {
        return getModuleType().toUpperCase().startsWith("MHC");
    }

    /**
     * True for a device that reported itself off, which must be woken before its router setup.
     */
    public boolean isWakeUpRequired() {
        return deviceState != null && !deviceState.isOpen();
    }

    // endregion
}
