/*
 * Builds a tabbed control screen for a group of lighting devices, with one pager fragment per tab
 * and a toolbar of power, timer and delay actions. onCreate reads the initial power state, builds
 * the views, lets the subclass add tabs through addTab, shows remote-access notes, and then runs a
 * one-time firmware update check. In the group build branch the device list is rebuilt from MAC
 * addresses in the launching intent, and getLocalDevices refills the cached localDevices list.
 * While the screen is started it observes ConnectionManager and forwards power changes to the
 * subclass through onPowerStateChanged.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.PIX01.blev2.R;
import com.all.view.MyViewPager;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackagePowerOverDuraion;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.activity.OTA.DeviceOtaActivity;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

// 标签化控制界面的基类；
public abstract class ActivityTabBase extends ActivityCMDBase implements Observer {
    /**
     * Alias for this screen, used as the context when opening the timer list.
     */
    ActivityTabBase activity2 = this;
    private TabLayout tabLayout;
    private MyViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    protected ArrayList<Fragment> fragments = new ArrayList<>();
    private LayoutInflater inflater;
    protected String currentTabName = "";
    /**
     * Starts as true and is replaced in onCreate by the first device's state; update compares
     * against it so subclasses hear only about real changes.
     */
    protected boolean powerOn = true;
    private View rootLayout;

    /**
     * Despite the name, only the first device is checked: the first local device, or the first
     * remote one when the local list is empty; with both lists empty the result is false.
     */
    private boolean isAnyDevicePowerOn() {
        ArrayList<BaseDeviceInfo> deviceInfoList;
        if (localDevices.size() > 0) {
            deviceInfoList = localDevices;
        } else {
            if (remoteDevices.size() <= 0) {
                return false;
            }
            deviceInfoList = remoteDevices;
        }
        return deviceInfoList.get(0).isPowerOn();
    }

    /**
     * Tab width is the screen width divided by the tab count, capped so at most five tabs fit
     * across the screen. For example, on a 1080 px screen 3 tabs get 360 px each and 7 tabs get
     * 216 px each, so the tab strip scrolls. count must be positive.
     */
    private View createTabView(int count, int titleResId, int iconResId) {
        View view = inflater.inflate(R.layout.tab_item, null);
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int itemWidth = width / count;
        if (count > 5)
            itemWidth = width / 5;
        view.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        ImageView tabImage = view.findViewById(R.id.tab_item_ivImage);
        TextView tabText = view.findViewById(R.id.tab_item_tvItemText);
        tabText.setText(titleResId);
        tabImage.setImageResource(iconResId);
        return view;
    }

    /**
     * Must run before setupTabs, because addTab relies on the inflater, tabLayout and pagerAdapter
     * created here.
     */
    private void initViews() {
        inflater = getLayoutInflater();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//添加默认的返回图标
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rootLayout = findViewById(R.id.root_layout);
        viewPager = findViewById(R.id.a_command_ViewPager);
        tabLayout = findViewById(R.id.a_command_tabLayout);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    // 增加一个TAB；
    protected void addTab(int tabCount, int resId, int resImageId, Fragment fragment) {
        if (Objects.equals("PIX01", "customera") && fragment instanceof SceneFragment) {
            try {
                Class cls = Class.forName("com.welrerio.wifi.dynamic.LallunmerDynamicFragment");
                fragment = (Fragment) cls.newInstance();
                resId = R.string.text_Scenes;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        fragments.add(fragment);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(resId);
        tab.setCustomView(createTabView(tabCount, resId, resImageId));
        tabLayout.addTab(tab);
        pagerAdapter.notifyDataSetChanged();

        // Visibility is recomputed after every add, so after a batch of tabs the bar is hidden
        // only when exactly one tab exists.
        if (fragments.size() == 1)
            this.setTabBarVisible(false);
        else
            this.setTabBarVisible(true);
    }

    /**
     * Two passes give local Wi-Fi or BLE devices priority over remote-only ones; devices without
     * firmware info are skipped, and null is returned when nothing qualifies.
     */
    public BaseDeviceInfo findFirstOnlineDevice() {
        for (BaseDeviceInfo di : this.getDevices()) {
            if (di != null && di.getFirmwareInfo() != null && (di.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || di.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE))
                return di;
        }
        for (BaseDeviceInfo di : this.getDevices()) {
            if (di != null && di.getFirmwareInfo() != null && di.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {

                return di;
            }
        }
        return null;
    }

    /**
     * True when every device of the screen takes the unite command.
     */
    public boolean isUniteCommandSupported() {
        for (BaseDeviceInfo device : getDevices()) {
            if (!device.usesTimedPowerCommand()) {
                return false;
            }
        }
        return !getDevices().isEmpty();
    }

    /**
     * Shows the prompt only when the server reports a new version with status 1. Upgrade opens the
     * Flutter remote OTA screen for remote-online devices other than type 14, and the local
     * DeviceOtaActivity otherwise. "Do not remind" stores the per-device key str so
     * checkFirmwareUpdate skips this device later.
     */
    private void showFirmwareUpdateDialog(BaseDeviceInfo deviceInfo, ModuleDetailInfo moduleDetailInfo, boolean flag, String str, SOUpdateInfo updateInfo) {
        if (updateInfo.hasNewVersion) {
            if (updateInfo.status == 1) {
                this.showThreeButtonDialog("", getString(R.string.OTACheck_Alert_Title) + deviceInfo.getModuleDetailInfo("").toString() + "." + updateInfo.firmwareVerNum_New, getString(R.string.str_upgrade), getString(R.string.str_cancel), getString(R.string.str_donot_reminders), new ActivityBase.ThreeButtonCallback() {
                    @Override
                    public void onPositiveClick() {
                        if (deviceInfo.isRemoteOnline() && deviceInfo.getDeviceType() != 14) {
                            ModuleDetailInfo moduleDetailInfo1 = ModuleDetailInfo.fromDeviceInfo(moduleDetailInfo.deviceType, moduleDetailInfo.moduleType, updateInfo);
                            String content = updateInfo.content;
                            Intent intent = FlutterUtil.createRemoteOtaIntent(ActivityTabBase.this, moduleDetailInfo, moduleDetailInfo1, content);
                            intent.putExtra("deviceId", deviceInfo.getMacAddress());
                            ActivityTabBase.this.startActivityForResult(intent, 99);
                        } else {
                            Intent intent = new Intent(ActivityTabBase.this, DeviceOtaActivity.class);
                            intent.putExtra("newVerName", deviceInfo.getModuleDetailInfo("").toString() + "." + updateInfo.firmwareVerNum_New);
                            intent.putExtra("updateContent", updateInfo.content);

                            // flag is true when checkFirmwareUpdate rewrote the module type, and
                            // then no ModuleDetailInfo extra is passed.
                            if (!flag)
                                intent.putExtra("ModuleDetailInfo", moduleDetailInfo);
                            intent.putExtra("macAddress", deviceInfo.getMacAddress());
                            intent.putExtra("TimeOut", updateInfo.timeoutSeconds);
                            intent.putExtra("isBLE", deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE);
                            ActivityTabBase.this.startActivity(intent);
                        }
                    }

                    @Override
                    public void onNeutralClick() {
                        AppSettings.getInstance().putBoolean(str, true);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
            }
        }
    }

    /**
     * Runs only on single-device screens. The "do not remind" key is built from the module type
     * before any rewrite below, so it matches the key that the dialog's neutral button stores.
     */
    private void checkFirmwareUpdate() {
        if (this.getDevices().size() != 1)
            return;
        final BaseDeviceInfo device = findFirstOnlineDevice();
        if (device == null || device.getModuleType() == null || TextUtils.isEmpty(device.getModuleType()))
            return;
        String str = "Do not remind - " + device.getMacAddress() + "-" + device.getModuleType();
        if (AppSettings.getInstance().getBoolean(str, false))
            return;
        if (device.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi && device.getConnectionStatus() != BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE && !device.isRemoteOnline())
            return;
        boolean flag = false;
        // 此为固件升级的跳转处理；
        if (device.getDeviceType() == 14 && device.getFirmwareInfo().getVersion() <= 9 && device.getModuleType().length() == 5 && device.getHardwareInfo().version.equals("4")) {
            if ((device.getFirmwareInfo().getVersion() == 8) && (device.getHardwareInfo().subVersion == 5)) {
                device.setModuleType(device.getModuleType() + "_20201118_ZG-BL");
            } else {
                device.setModuleType(device.getModuleType() + "_20201118_ZG-BL-PWM");
            }
            flag = true;
        }
        boolean flag2 = flag;
        final String str2 = str;
        final ModuleDetailInfo moduleDetailInfo = device.getModuleDetailInfo(device.getModuleType());
        // A firmware version number of 0 means there is nothing to compare with the server, so no
        // request is made.
        if (moduleDetailInfo.firmwareVerNum == 0)
            return;
        final BaseDeviceInfo baseDeviceInfo = device;
        // The dialog is shown from the success callback; request errors are dropped without a
        // message.
        ServerApi.checkNewVersion(moduleDetailInfo).subscribe(new Consumer<SOUpdateInfo>() {
                                                         @Override
                                                         public void accept(SOUpdateInfo updateInfo) throws Exception {
                                                             ActivityTabBase.this.showFirmwareUpdateDialog(baseDeviceInfo, moduleDetailInfo, flag2, str2, updateInfo);
                                                         }
                                                     }
                , new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * True only when both remote and local lists are non-empty; onCreate then shows the note that
     * remote control does not work.
     */
    private boolean hasLocalAndGroupDevices() {
        return getRemoteDevices().size() > 0 && getLocalDevices().size() > 0;
    }

    /**
     * The slow-switch option is offered only when the first online device supports it. Choices are
     * dispatched on item.value instead of index, because the list position of the delay option
     * shifts when slow switch is absent.
     */
    public void showDelayMenu() {
        ArrayList<ListValueItem> lstData = new ArrayList<>();
        ListPickerDialog dlg;
        final BaseDeviceInfo onlineDevice = this.findFirstOnlineDevice();
        final boolean flag = onlineDevice != null && onlineDevice.supportsSlowSwitch();
        if (flag) {
            lstData.add(new ListValueItem(0, getString(R.string.str_switch_slowly_auto_on_off)));
        }
        lstData.add(new ListValueItem(1, getString(R.string.str_switch_delay_auto_on_off)));

        dlg = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                if (item.value == 0) {
                    //缓慢开关
                    showSlowSwitchDialog();
                } else {
                    showDelayTimerDialog();
                }
            }
        };

        dlg.setItems(lstData);
        dlg.showPopup(this.getTabContentView());
    }

    private void showDelayTimerDialog() {
        String title = getString(R.string.str_switch_delay_duration_time);
        ArrayList<ListValueItem> data = new ArrayList<>();
        data.add(new ListValueItem(10, ApModeChecker.formatDuration(this, 10)));
        data.add(new ListValueItem(30, ApModeChecker.formatDuration(this, 30)));
        data.add(new ListValueItem(120, ApModeChecker.formatDuration(this, 120)));// 2 minute
        data.add(new ListValueItem(300, ApModeChecker.formatDuration(this, 300)));// 5 minute
        data.add(new ListValueItem(600, ApModeChecker.formatDuration(this, 600)));// 10 minute
        data.add(new ListValueItem(1800, ApModeChecker.formatDuration(this, 1800)));// 30 minute
        data.add(new ListValueItem(3600, ApModeChecker.formatDuration(this, 3600)));// 1 hour

        // The delay sends command code 200 with the chosen seconds in value1; for example, picking
        // 5 minutes sends 200 and 300.
        ListPickerDialog listDialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                int overInSeconds = item.value;
                int commandCode = 200; // 0x0c8
                int value1 = overInSeconds;
                sendPowerOverDuration(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerSwitch,
                        commandCode, value1, true);
                showDelayTimerSuccess(item.value, !powerOn);
            }
        };
        listDialog.setItems(data);

        listDialog.showWithTitle(getTabContentView(), title);
    }

    private void showDelayTimerSuccess(int overInSeconds, boolean powerOn) {
        String s = ApModeChecker.formatDuration(this, overInSeconds);
        // The regex matches the literal "{OverDuration}" placeholder in the localized text, and it
        // is replaced with the formatted duration.
        Toast.makeText(this, getString(R.string.str_switch_delay_auto_on_off_Successful).replaceAll("[{]OverDuration[}]", s), Toast.LENGTH_LONG).show();

    }

    /// 缓慢开关；
    private void showSlowSwitchDialog() {
        String title = getString(R.string.str_switch_slowly_duration_time);
        ArrayList<ListValueItem> data = new ArrayList<>();
        data.add(new ListValueItem(10, ApModeChecker.formatDuration(this, 10)));
        data.add(new ListValueItem(30, ApModeChecker.formatDuration(this, 30)));
        data.add(new ListValueItem(120, ApModeChecker.formatDuration(this, 120)));// 2 minute
        data.add(new ListValueItem(300, ApModeChecker.formatDuration(this, 300)));// 5 minute
        data.add(new ListValueItem(600, ApModeChecker.formatDuration(this, 600)));// 10 minute
        data.add(new ListValueItem(1800, ApModeChecker.formatDuration(this, 1800)));// 30 minute

        // Here the duration is folded into the command code as seconds times 100, with value1
        // fixed at 0; for example, 30 seconds sends code 3000.
        ListPickerDialog listDialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                int overInSeconds = item.value;
                int commandCode = 100 * overInSeconds;
                int value1 = 0;
                sendPowerOverDuration(CommandPackagePowerOverDuraion.PowerType.PowerType_PowerSwitch,
                        commandCode, value1, true);
                showSlowSwitchSuccess(item.value, !powerOn);
            }
        };

        listDialog.setItems(data);
        listDialog.showWithTitle(getTabContentView(), title);
    }

    private void showSlowSwitchSuccess(int overInSeconds, boolean powerOn) {
        String s = ApModeChecker.formatDuration(this, overInSeconds);
        Toast.makeText(this, getString(R.string.str_switch_slowly_auto_on_off_Successful).replaceAll("[{]OverDuration[}]", s), Toast.LENGTH_LONG).show();
    }

    abstract protected void setupTabs(Bundle savedInstanceState);

    abstract protected void updateMenuState();

    abstract protected void onPowerStateChanged(boolean powerOn);

    /// TAB切换
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The stored text is what subclasses and onKeyDown compare against tab name strings to
            // decide menu visibility and back-key handling.
            currentTabName = tab.getText().toString();
            viewPager.setCurrentItem(tab.getPosition());
            updateMenuState();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Serves fragments straight from the shared fragments list, so addTab must notify it after
     * each append.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    protected View getTabContentView() {
        return rootLayout;
    }

    /**
     * True when remote devices exist and the local list is empty.
     */
    protected boolean hasOnlyRemoteDevices() {
        return getRemoteDevices().size() > 0 && this.getLocalDevices().size() <= 0;
    }

    @Override
    public boolean isAllConnected() {
        // In the group build branch, the result is true only when every device reports
        // isConnected, and an empty list yields true.
        if (Objects.equals("blev2", "blev2") || Objects.equals("PIX01", "vendorblev2") || Objects.equals("PIX01", "customerb")) {
            boolean allConnected = true;
            int minVersion = 999;
            for (BaseDeviceInfo di : this.getDevices()) {
                if (di.getProtocolInfo().getVersion() < minVersion)
                    minVersion = di.getProtocolInfo().getVersion();
                if (!di.isConnected())
                    allConnected = false;
            }
            return allConnected;
        } else {
            return super.isAllConnected();
        }
    }

    @Override
    public ArrayList<BaseDeviceInfo> getDevices() {
        // The list is rebuilt on each call from the GROUP_DEVICE_MAC extra. A missing extra gives
        // an empty list, and MACs that ConnectionManager cannot resolve, or that have no current
        // manager, are dropped.
        if (Objects.equals("blev2", "blev2") || Objects.equals("PIX01", "vendorblev2") || Objects.equals("PIX01", "customerb")) {
            ArrayList<String> devicesMacStrList = getIntent().getStringArrayListExtra("GROUP_DEVICE_MAC");
            ArrayList<BaseDeviceInfo> deviceInfoList = new ArrayList<>();
            if (devicesMacStrList != null) {
                for (String macStr : devicesMacStrList) {
                    BaseDeviceInfo deviceInfo = ConnectionManager.getCurrent() != null ? ConnectionManager.getCurrent().findDeviceInfoByMacAddress(macStr) : null;
                    if (deviceInfo != null) {
                        deviceInfoList.add(deviceInfo);
                    }
                }
            }
            return deviceInfoList;
        } else {
            return super.getDevices();
        }
    }

    @Override
    public ArrayList<BaseDeviceInfo> getLocalDevices() {
        // Copies the group into the cached localDevices list, which isAnyDevicePowerOn reads;
        // onCreate calls this first so the cache is filled before state updates arrive.
        if (Objects.equals("blev2", "blev2") || Objects.equals("PIX01", "vendorblev2") || Objects.equals("PIX01", "customerb")) {
            ArrayList<BaseDeviceInfo> deviceInfoList = new ArrayList<>();
            for (BaseDeviceInfo di : this.getDevices()) {
                deviceInfoList.add(di);
            }
            // 同步缓存的本地设备列表
            localDevices.clear();
            localDevices.addAll(deviceInfoList);
            return deviceInfoList;
        } else {
            return super.getLocalDevices();
        }
    }

    protected void setTabBarVisible(boolean visible) {
        this.tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_command_base);
        this.loadBackground((ImageView) this.findViewById(R.id.iv_background));
        ArrayList<BaseDeviceInfo> localDeviceList = getLocalDevices();
        ArrayList<BaseDeviceInfo> remoteDeviceList = getRemoteDevices();
        // The first local device, or failing that the first remote one, sets the initial power
        // state; with no devices the default true stays.
        if (localDeviceList.size() > 0)
            powerOn = localDeviceList.get(0).isPowerOn();
        else if (remoteDeviceList.size() > 0)
            powerOn = remoteDeviceList.get(0).isPowerOn();
        this.initViews();
        this.setupTabs(savedInstanceState);
        boolean allowed;
        // Each note is shown until its "always ignore" action stores false under its settings key.
        if (this.hasLocalAndGroupDevices()) {
            allowed = AppSettings.getInstance().getBoolean("Remote_Disabled_Note", true);
            if (allowed)
                this.showSnackbarWithAction(rootLayout, R.string.remote_not_work, R.string.always_ignored, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.getInstance().putBoolean("Remote_Disabled_Note", false);
                    }
                });
        } else if (this.hasOnlyRemoteDevices()) {
            // 设备类型为 0xa2 或 0xa3 时，默认不提示路由不工作
            allowed = remoteDeviceList.size() > 0 && (remoteDeviceList.get(0).getDeviceType() == 162 || remoteDeviceList.get(0).getDeviceType() == 163) ? AppSettings.getInstance().getBoolean("Remote_OnlyRemote_Note", false) : AppSettings.getInstance().getBoolean("Remote_OnlyRemote_Note", true);
            if (allowed)
                this.showSnackbarWithAction(rootLayout, R.string.remote_not_work2, R.string.always_ignored, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppSettings.getInstance().putBoolean("Remote_OnlyRemote_Note", false);
                    }
                });
        }
        checkFirmwareUpdate();
    }

    protected void showExitMenu() {
        ArrayList<ListValueItem> data = new ArrayList<>();
        data.add(new ListValueItem(0, getString(R.string.MicRecord_goList), null));
        data.add(new ListValueItem(1, getString(R.string.MicRecord_goBackground), null));

        ListPickerDialog listDialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                // Index 1 sends the user to the home screen and leaves this activity running, so
                // the mic session can continue in the background.
                if (index == 0) {
                    finish();
                } else if (index == 1) {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    home.addCategory(Intent.CATEGORY_HOME);
                    startActivity(home);
                }
            }
        };

        listDialog.setItems(data);
        listDialog.showPopup(rootLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the mic tab every key, not only Back, opens the exit menu and is consumed.
        if (currentTabName.equals(getString(R.string.tab_name_mic))) {
            this.showExitMenu();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Passes the title, device type, group MACs and wiring type so the timer list addresses the
     * same devices.
     */
    protected void openTimerList() {
        Intent intent;
        intent = new Intent(activity2, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", this.getGroupMacs());
        intent.putExtra("WIRING_TYPE", this.getWiringType());
        activity2.startActivity(intent);
    }

    /**
     * Registering in onStart and removing in onStop limits connection callbacks to the time the
     * screen is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Observable observable = ConnectionManager.getCurrent();
        if (observable != null)
            observable.addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Observable observable = ConnectionManager.getCurrent();
        if (observable != null)
            observable.deleteObserver(this);

    }

    @Override
    public void update(Observable observable, Object arg) {
        try {
            if (arg.equals(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged)) {
                boolean powerOn = isAnyDevicePowerOn();
                if (this.powerOn != powerOn) {
                    this.powerOn = powerOn;
                    onPowerStateChanged(powerOn);
                }
            }
        } catch (Exception ex) {
            // 忽略异常
        }
    }
}
