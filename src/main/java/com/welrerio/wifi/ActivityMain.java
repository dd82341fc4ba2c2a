package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.User.LoginActivity;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The classic main screen: a toolbar with a drawer, and MainFragment (declared in the layout)
 * listing devices, groups and scenes. ActivityLauncher opens it only when the Flutter main screen
 * cannot be found.
 */
public class ActivityMain extends ActivityOtherBase {

    /**
     * Request codes the list's screens are started with (BleDeviceManager.startRouterSetup and
     * MainFragment); on RESULT_OK the list is reloaded.
     */
    private static final int REQUEST_BLE_ROUTER_SETUP = 3;
    private static final int REQUEST_LOGIN = 6;
    private static final int REQUEST_SCENE_EDIT = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.a_main_toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = findViewById(R.id.a_main_drawer_layout);
        toolbar.setNavigationIcon(R.drawable.ic_a_main_menu);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        findViewById(R.id.a_main_tvLogin).setOnClickListener(v -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        });
    }

    /**
     * True while the phone is joined to a device's own access point (as ConnectionManager's
     * ApModeEvent reports it). MainFragment then shows devices only: no groups, scenes or server
     * status, and it asks to turn mobile data off. The check also records the current SSID.
     */
    public boolean isLoggedIn() {
        return ConnectionManager.getCurrent().checkApModeNoPost();
    }

    /**
     * Asks for a name and makes a new group holding the device: on the server when an account is
     * signed in, otherwise in the local database. The list is reloaded afterwards.
     */
    public void showAddGroupDialog(BaseDeviceInfo deviceInfo) {
        showInputDialog("", getString(R.string.main_add_group_name), "", name -> {
            if (TextUtils.isEmpty(name)) {
                showToastResource(R.string.input_group_name_null);
            } else if (AppSettings.getInstance().isRemoteLogin()) {
                addGroupRemote(name, deviceInfo);
            } else {
                addGroupLocally(name, deviceInfo);
            }
        });
    }

    /**
     * The server makes the group first; its name and the device are then set on it.
     */
    private void addGroupRemote(String name, BaseDeviceInfo deviceInfo) {
        showLoading();
        ServerApi.addGroup(new SOAddGroup()).flatMap(group -> {
            SOGroupAddDelete update = new SOGroupAddDelete();
            update.groupUniID = group.uniID;
            update.groupName = name;
            update.addGroupDevices = new ArrayList<>();
            update.addGroupDevices.add(deviceInfo.getMacAddress());
            update.deleteGroupDevices = new ArrayList<>();
            return ServerApi.deleteGroup(update);
        }).subscribe(group -> {
            dismissLoading();
            reloadMainList();
        }, new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();
                showRequestError(e);
            }
        });
    }

    /**
     * A non-zero record date marks the group as the user's own (the "All devices" group has 0).
     */
    private void addGroupLocally(String name, BaseDeviceInfo deviceInfo) {
        DeviceGroup group = new DeviceGroup();
        group.setUniId(UUID.randomUUID().toString());
        group.setName(name);
        group.setRemark("");
        group.setRecDate(System.currentTimeMillis());
        group.setUserUniId(ConnectionManager.getCurrent().getUserUniId());
        ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
        devices.add(deviceInfo);
        group.setDevices(devices);
        DeviceManager.saveGroup(this, group);
        reloadMainList();
    }

    /**
     * Rebuilds the list fragment's view, which loads devices, groups and scenes anew. Detach and
     * attach are committed one after the other, as one transaction would cancel them out.
     */
    private void reloadMainList() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.a_main_fragment);
        if (fragment == null) {
            return;
        }
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (requestCode == REQUEST_BLE_ROUTER_SETUP || requestCode == REQUEST_LOGIN
                || requestCode == REQUEST_SCENE_EDIT)) {
            reloadMainList();
        }
    }
}
