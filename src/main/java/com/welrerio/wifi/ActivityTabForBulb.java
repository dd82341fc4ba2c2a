/*
 * Bulb control screen: the first device's class decides the tabs, with dimming tabs for
 * RgbDeviceType and colour temperature, warm, cool, candle and mic tabs for BulbDeviceType. If
 * neither type matches, no tabs are added. Power, timer and delay menu items are shown or hidden
 * by the current tab and connection state. The power icon and cached state are kept in step by
 * both a listener on the first online device and the base class's observer callback.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceMenuItem;
import com.welrerio.wifi.Device.types.BulbDeviceType;
import com.welrerio.wifi.Device.types.RgbDeviceType;

import java.util.ArrayList;

// LED球泡灯的TAB界面；
public class ActivityTabForBulb extends ActivityTabBase {
    private ArrayList<Fragment> tabFragments;

    /// 添加色温、暖光、冷光等菜单；
    private void addBulbTabs() {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        items.add(new DeviceMenuItem(new CctFragment(), R.string.tab_name_cct, R.drawable.sel_img_tab_cct));
        items.add(new DeviceMenuItem(new WarmFragment(), R.string.tab_name_warm, R.drawable.sel_img_tab_ww));
        items.add(new DeviceMenuItem(new WhiteFragment(), R.string.tab_name_cool, R.drawable.sel_img_tab_cw));
        // The candle tab is offered only when every device is connected.
        if (isAllConnected())
            items.add(new DeviceMenuItem(new FragmentCandleMode(), R.string.str_candle, R.drawable.sel_img_tab_candle));

        items.add(new DeviceMenuItem(FragmentNewMic.newInstance(true), R.string.tab_name_mic, R.drawable.sel_img_tab_mic));

        // Each tab receives the final item count, so all tabs get the same width.
        for (DeviceMenuItem item : items)
            this.addTab(items.size(), item.getTitleRes(), item.getIconRes(), item.getFragment());
    }

    /// 添加调光的菜单：
    private void addDimmingTabs() {
        ArrayList<DeviceMenuItem> items = new ArrayList<>();
        items.add(new DeviceMenuItem(new WhiteFragment(), R.string.tab_name_Dimming, R.drawable.sel_img_tab_cct));

        items.add(new DeviceMenuItem(FragmentNewMic.newInstance(true), R.string.tab_name_mic, R.drawable.sel_img_tab_mic));
        if (isAllConnected())
            items.add(new DeviceMenuItem(new FragmentCandleMode(), R.string.str_candle, R.drawable.sel_img_tab_candle));
        for (DeviceMenuItem item : items)
            this.addTab(items.size(), item.getTitleRes(), item.getIconRes(), item.getFragment());
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        tabFragments = new ArrayList<>();
        ArrayList<BaseDeviceInfo> devices = getDevices();
        if (devices.size() > 0) {
            // Only the first device is inspected; the whole group is assumed to share its type.
            if (devices.get(0) instanceof RgbDeviceType)
                addDimmingTabs();
            else if (devices.get(0) instanceof BulbDeviceType)
                addBulbTabs();
        }
    }

    @Override
    protected void onPowerStateChanged(boolean powerOn) {
        this.setPowerState(powerOn);
    }

    @Override
    protected void updateMenuState() {
        // Returns early when the menu is not yet inflated, since a tab can be selected before
        // onCreateOptionsMenu runs.
        if (timerMenuItem == null || powerMenuItem == null || delayMenuItem == null)
            return;
        // On the mic, music and cinema tabs all three actions are hidden; otherwise delay needs
        // every device connected, and the timer is hidden for multi-device types.
        if (this.currentTabName.equals(this.getString(R.string.tab_name_mic)) || this.currentTabName.equals(this.getString(R.string.tab_name_music)) || this.currentTabName.equals(this.getString(R.string.tab_name_cinema))) {
            powerMenuItem.setVisible(false);
            timerMenuItem.setVisible(false);
            delayMenuItem.setVisible(false);
        } else {
            powerMenuItem.setVisible(true);
            delayMenuItem.setVisible(isAllConnected());
            if (BaseDeviceInfo.isMultiDeviceType(getDeviceType()))
                timerMenuItem.setVisible(false);
            else
                timerMenuItem.setVisible(true);
        }
    }

    private MenuItem powerMenuItem;
    private MenuItem timerMenuItem;
    private MenuItem delayMenuItem;

    /**
     * Called from the device listener and from onPowerStateChanged; it updates the cached state
     * even when the menu does not exist yet.
     */
    public void setPowerState(boolean powerOn) {
        this.powerOn = powerOn;
        if (powerMenuItem != null) {
            powerMenuItem.setIcon(powerOn ? R.drawable.icon_menu_power_on : R.drawable.icon_menu_power_off);
        }
    }

    private BaseDeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so tabs already exist; only the first online device's
        // power changes are observed.
        deviceInfo = findFirstOnlineDevice();
        if (deviceInfo != null)
            deviceInfo.setPowerStateListener(this::setPowerState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_command_base, menu);
        powerMenuItem = menu.findItem(R.id.menu_command_base_Switch);
        timerMenuItem = menu.findItem(R.id.menu_command_base_Timer);
        delayMenuItem = menu.findItem(R.id.menu_command_base_Delay);
        // Applies the power state that was cached before the menu existed.
        this.setPowerState(powerOn);
        if (timerMenuItem != null) {
            if (BaseDeviceInfo.isMultiDeviceType(this.getDeviceType())) {
                timerMenuItem.setVisible(false);
            } else {
                timerMenuItem.setVisible(true);
            }
        }
        delayMenuItem.setVisible(isAllConnected());
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clears the listener so the device no longer calls back into a destroyed activity.
        if (deviceInfo != null)
            deviceInfo.setPowerStateListener(null);
        super.onDestroy();
    }

    // 返回，开关机，定时
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_command_base_Switch) {
            // Toggles by sending the inverse of the cached state; the icon changes when a power
            // callback arrives.
            sendSwitch(!powerOn, true);
        } else if (id == R.id.menu_command_base_Timer) {
            openTimerList();
        } else if (id == R.id.menu_command_base_Delay) {
            showDelayMenu();
        }
        return super.onOptionsItemSelected(item);
    }
}
