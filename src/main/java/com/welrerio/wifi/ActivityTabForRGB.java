/*
 * Builds the tab set and options menu for a group of devices and drives power, timer, delay and
 * colour-calibration actions from that menu. setupTabs picks a DeviceFactory tab list from the
 * device type code, or falls back to the first device's own menu items. onCreateOptionsMenu
 * captures five menu items that updateMenuState and updateMenuVisibility later show or hide, so
 * visibility can only change once the menu exists. The first online device, held in device, sends
 * power changes through a listener set in onCreate and cleared in onDestroy. It is also the target
 * of the calibration query and the bead-count bytes.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceMenuItem;
import com.welrerio.wifi.Device.capability.DeviceBeadsInfo;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.Device.capability.DeviceWithOption;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.CalibrationHelper;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.activity.NewSymphony.SymphonyColorCalibrationActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivityTabForRGB extends ActivityTabBase {
    private ArrayList<Fragment> fragments3;
    private MenuItem timerItem, delayItem, switchItem, settingItem, timerAndDelayItem;
    /**
     * First online device found in onCreate. It is null when none is online; then the setting item
     * does nothing and no power listener is set.
     */
    private BaseDeviceInfo device;
    /**
     * Created on the first openCalibrationDialog call and reused afterwards, so its callbacks keep
     * reading the current device field.
     */
    private CalibrationHelper calibrationHelper;
    /**
     * Each addDevicesBy method asks DeviceFactory for a tab list and adds every entry. addTab
     * receives the list size each time, not a position.
     */
    private void addDevicesByTypeA() {
        // The first flag is true when not every device is remote-only; the last is the result of
        // isAllConnected.
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType2000000(!hasOnlyRemoteDevices(), isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    private void addDevicesByTypeB() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType4000000(!hasOnlyRemoteDevices(), isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    private void addDevicesByTypeC() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType20000000(isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    private void addDevicesByTypeD() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType10000000(!hasOnlyRemoteDevices(), false, isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    /**
     * flag picks the list. True gives the tabsForType08 list, which takes no isAllConnected
     * argument. False gives the same factory call as addDevicesByTypeD, but with the option result
     * in place of the fixed false.
     */
    private void addDevicesByFlag(boolean flag) {
        ArrayList<DeviceMenuItem> items;
        boolean notOnlyRemote = !hasOnlyRemoteDevices();
        // True as soon as one device implements DeviceWithOption and reports hasOption. False for
        // an empty device list.
        boolean havePoint = anyDeviceHasOption();
        if (flag) {
            items = DeviceFactory.tabsForType08(notOnlyRemote, havePoint);
        } else {
            items = DeviceFactory.tabsForType10000000(notOnlyRemote, havePoint, isAllConnected());
        }
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    private void addDevicesByTypeE() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForTypeA1(!hasOnlyRemoteDevices(), anyDeviceHasOption(), isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    /**
     * F and G share one factory call and differ only in the middle argument: true here, false in
     * addDevicesByTypeG.
     */
    private void addDevicesByTypeF() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType8000000(!hasOnlyRemoteDevices(), true, isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    private void addDevicesByTypeG() {
        ArrayList<DeviceMenuItem> items = DeviceFactory.tabsForType8000000(!hasOnlyRemoteDevices(), false, isAllConnected());
        for (DeviceMenuItem menuItem : items) {
            addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
        }
    }
    /**
     * Walks every device with no early exit. A device passes only if it supports beads and its
     * DeviceBeadsInfo view reports colour calibration. An empty device list returns true; three
     * devices where one lacks bead support return false.
     */
    private boolean allDevicesSupportCalibration() {
        Iterator<BaseDeviceInfo> it = getDevices().iterator();
        boolean allSupportCalibration = true;
        while (it.hasNext()) {
            BaseDeviceInfo device = it.next();
            // supportsBeads is tested first, so the cast runs only for devices that report bead
            // support.
            if (device.supportsBeads() && ((DeviceBeadsInfo) device).supportsColorCalibration()) {
                continue;
            }
            allSupportCalibration = false;
        }
        return allSupportCalibration;
    }


    private boolean anyDeviceHasOption() {
        for (BaseDeviceInfo device : getDevices()) {
            if ((device instanceof DeviceWithOption) && ((DeviceWithOption) device).hasOption()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        fragments3 = new ArrayList<>();
        int deviceType = getDeviceType();
        BaseDeviceInfo.isMultiDeviceType(deviceType);
        // Exact type codes select a factory list. 0x8000000 maps to F and 0x1000000 to G. Codes 51
        // and 8 share addDevicesByFlag with opposite flags.
        if (deviceType == 0x2000000) {
            addDevicesByTypeA();
        } else if (deviceType == 0x4000000) {
            addDevicesByTypeB();
        } else if (deviceType == 0x8000000) {
            addDevicesByTypeF();
        } else if (deviceType == 0x1000000) {
            addDevicesByTypeG();
        } else if (deviceType == 0x10000000) {
            addDevicesByTypeD();
        } else if (deviceType == 0x20000000) {
            addDevicesByTypeC();
        } else if (deviceType == 51) {
            addDevicesByFlag(false);
        } else if (deviceType == 161) {
            addDevicesByTypeE();
        } else if (deviceType == 8) {
            addDevicesByFlag(true);
        } else {
            // Any other type takes its tabs from the first device's own menu items. With no
            // devices, no tab is added.
            ArrayList<BaseDeviceInfo> devices = getDevices();
            if (devices.size() > 0) {
                ArrayList<DeviceMenuItem> items = devices.get(0).getMenuItems(!hasOnlyRemoteDevices());
                for (DeviceMenuItem menuItem : items) {
                    addTab(items.size(), menuItem.getTitleRes(), menuItem.getIconRes(), menuItem.getFragment());
                }
            }
        }
    }

    @Override
    protected void openTimerList() {
        // Hands the timer list screen the device title, type, group MACs and wiring type as
        // extras.
        Intent intent = new Intent(this.activity2, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupMacs());
        intent.putExtra("WIRING_TYPE", getWiringType());
        startActivity(intent);
    }

    @Override
    protected void onPowerStateChanged(boolean power) {
        setPowerState(power);
    }

    @Override
    protected void updateMenuState() {
        // The items are only set in onCreateOptionsMenu, so before the menu is created this
        // returns without any change.
        if (this.timerItem == null
                || this.switchItem == null
                || this.delayItem == null
                || this.settingItem==null
                || this.timerAndDelayItem ==null) {
            return;
        }
        // On the mic, music and cinema tabs the power, timer and delay items are hidden. The
        // setting and combined timer-and-delay items are left as they were.
        if (this.currentTabName.equals(getString(R.string.tab_name_mic))
                || this.currentTabName.equals(getString(R.string.tab_name_music))
                || this.currentTabName.equals(getString(R.string.tab_name_cinema))) {
            this.switchItem.setVisible(false);
            this.timerItem.setVisible(false);
            this.delayItem.setVisible(false);
            return;
        }
        updateMenuVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener pushes power changes from the device into setPowerState, which stores the
        // state and updates the switch icon.
        this.device = findFirstOnlineDevice();
        if (this.device != null) {
            this.device.setPowerStateListener(this::setPowerState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_command_base, menu);
        this.switchItem = menu.findItem(R.id.menu_command_base_Switch);
        this.timerItem = menu.findItem(R.id.menu_command_base_Timer);
        this.delayItem = menu.findItem(R.id.menu_command_base_Delay);
        this.settingItem = menu.findItem(R.id.menu_command_base_Setting);
        this.timerAndDelayItem = menu.findItem(R.id.menu_command_base_TimerAndDelay);
        // Applies visibility now, because updateMenuState may already have run and returned early
        // while the items were null.
        updateMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (this.device != null) {
            // Cleared so the device no longer calls back into this activity after it is destroyed.
            this.device.setPowerStateListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.menu_command_base_Switch) {
            // Sends the opposite of the stored power state, so the item acts as a toggle.
            sendSwitch(!this.powerOn, true);
        } else if (i == R.id.menu_command_base_Timer) {
            openTimerList();
        } else if (i == R.id.menu_command_base_Delay) {
            showDelayMenu();
        } else if (i == R.id.menu_command_base_Setting && device != null) {
            // Opens the calibration screen directly only when every device supports it; otherwise
            // the bead-count dialog opens. With no online device neither has a target.
            if(allDevicesSupportCalibration()){
                openColorCalibration();
            }else {
                openCalibrationDialog();
            }
        }else if(i==R.id.menu_command_base_TimerAndDelay){
            showTimerOptions();
        }
        // Every item except home also falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void updateMenuVisibility() {
        // Dereferences all five items, so it may only run after onCreateOptionsMenu has filled
        // them, as both callers ensure.
        this.switchItem.setVisible(true);
        // Reapplies the stored power state so the switch icon matches it.
        setPowerState(this.powerOn);
        // Type 0xA7 swaps the separate timer and delay items for the combined item and always
        // shows the setting item.
        if(getDeviceType()==0xA7){
            timerItem.setVisible(false);
            delayItem.setVisible(false);
            settingItem.setVisible(true);
            timerAndDelayItem.setVisible(true);
        }else {
            // Otherwise delay follows isAllConnected and timer is hidden for multi-device types.
            // The setting item is shown only when allDevicesSupportCalibration returns true.
            this.delayItem.setVisible(isAllConnected());
            if (BaseDeviceInfo.isMultiDeviceType(getDeviceType())) {
                this.timerItem.setVisible(false);
            } else {
                this.timerItem.setVisible(true);
            }
            settingItem.setVisible(allDevicesSupportCalibration());
            timerAndDelayItem.setVisible(false);
        }
    }

    /**
     * Can run before the menu exists, from the device listener or onPowerStateChanged. The state is
     * stored anyway, and updateMenuVisibility applies the icon later.
     */
    public void setPowerState(boolean power) {
        this.powerOn = power;
        if (this.switchItem != null) {
            this.switchItem.setIcon(power ? R.drawable.icon_menu_power_on : R.drawable.icon_menu_power_off);
        }
    }
    /**
     * Opens the calibration screen for the single device in device, passing its MAC as a
     * one-element list.
     */
    private void openColorCalibration(){
        Intent intent=new Intent(this, SymphonyColorCalibrationActivity.class);
        ArrayList<String> devices = new ArrayList<>();
        devices.add(device.getMacAddress());
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", devices);
        startActivity(intent);
    }
    private void openCalibrationDialog(){
        if(calibrationHelper==null) {
            calibrationHelper = new CalibrationHelper(this) {
                @Override
                public void onBeadsCountChanged(int count) {
                    Log.i("ActivityTabForRGB", "onBeadsCountChanged: " + count);
                    // The local bead count is stored only when the device reports calibration
                    // support and ready beads. The bead-count bytes are sent either way.
                    if (device.isCalibrationSupported()&& device.isBeadsReady()) {
                        ((DeviceCalibrationInfo) device).setBeadsCount(count);
                    }
                    byte[] data = ProtocolCodec.buildBeadsCount(count);
                    Log.i("ActivityTabForRGB", "onBeadsCountChanged: data: "+ ConvertUtil.byte2HexStr(data, data.length));
                    ActivityTabForRGB.this.sendRawBytes(data);
                }

                @Override
                public void onOpenSymphonyCalibration() {
                    Intent intent=new Intent(ActivityTabForRGB.this, SymphonyColorCalibrationActivity.class);
                    ArrayList<String> devices = new ArrayList<>();
                    devices.add(device.getMacAddress());
                    intent.putStringArrayListExtra("GROUP_DEVICE_MAC", devices);
                    ActivityTabForRGB.this.startActivity(intent);
                    // Closes the helper after starting the calibration screen for the same single
                    // device.
                    calibrationHelper.close();
                }

                @Override
                public void onCalibrationDismissed() {

                }
            };
        }
        // The helper is shown only after the device answers the query. Loading is dismissed on
        // both error and success.
        showLoading();
        byte[] queryCommand = ProtocolCodec.buildQueryCommand();
        requestDeviceData(this, device, queryCommand, 8, new ActivityCMDBase.ResponseCallback<byte[]>() {
            @Override
            public void onError(String errorMessage, int errorCode) {
                // On error the helper stays hidden and only a log entry is written.
                dismissLoading();
                Log.e("sendQueryCommand", "onError: "+errorMessage);
            }

            @Override
            public void onSuccess(byte[] data) {
                dismissLoading();
                if(data==null){
                    Log.e("showSymphonySettingDialog", "showSymphonySettingDialog: no data");
                }else {
                    Log.i("showSymphonySettingDialog", "onSuccess: "+ConvertUtil.byte2HexStr(data, data.length));
                    // bytes 11 and 12 hold the bead count, high byte first
                    int beads = ((data[11] & 255) << 8) | (data[12] & 255);
                    // The & 255 masks above stop sign extension: bytes 0x01 and 0x2C give 256 + 44
                    // = 300, and a byte of -1 counts as 255. The response must hold at least 13
                    // bytes for this read.
                    calibrationHelper.setBeadsCount(beads);
                    calibrationHelper.show(getTabContentView());
                }

            }
        });
    }

    private void showTimerOptions(){
        // Item values 0 and 1 match their positions, and onItemSelected branches on position.
        // Reordering the list therefore changes which action runs.
        ArrayList<ListValueItem> modes = new ArrayList<>();
        modes.add(new ListValueItem(0, getString(R.string.str_timer)));
        modes.add(new ListValueItem(1, getString(R.string.str_delay)));
        ListPickerDialog dialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                if (position == 0) {
                    openTimerList();
                } else if (position == 1) {
                    showDelayMenu();
                }
            }
        };
        dialog.setItems(modes);
        // The picker is anchored to the tab content view.
        dialog.showPopup(getTabContentView());
    }
}
