/*
 * Loads the timer list once when the screen opens and keeps it in one list that the adapter also
 * shows. Each local change (turning a timer on or off, or deleting it) sends a copy of the whole
 * list to the local and remote devices and then shows that copy. Adding and editing happen in the
 * editor screen, which gets its own copy and returns the saved list through onActivityResult.
 * showTimers is the single place where the list and the views' visibility are updated.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.Protocol.SetTimersCommand;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.adapter.TimerItemAdapter;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import welrerio.wifi.library.result.Result2;

import java.util.ArrayList;

/**
 * The timers of a device or a group, opened from the control screens and from Flutter with the
 * extras DEVICE_TITLE, DEVICE_TYPE, GROUP_DEVICE_MAC and WIRING_TYPE. The list is read from the
 * group's primary device, over the LAN or through the server; every change writes the whole list
 * to all devices of the group. A timer is added or edited in ActivityCMDTimerEditorDigitalLights,
 * which saves the list itself and hands it back.
 */
public class ActivityCMDTimerList extends ActivityCMDBase {
    /**
     * A device keeps at most this many timers.
     */
    private static final int MAX_TIMERS = 8;
    /**
     * Checked in onActivityResult so that results of other requests are ignored.
     */
    private static final int REQUEST_EDIT = 1;

    private ListView listView;
    private TextView emptyView;
    private View addButton;
    private View rootLayout;
    /**
     * The adapter shows this list, so it is changed in place.
     */
    private final ArrayList<TimerDetailItem> timers = new ArrayList<>();
    private TimerItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_timer_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getDeviceTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout = findViewById(R.id.root_layout);
        listView = findViewById(R.id.a_timer_list_listView);
        emptyView = findViewById(R.id.a_timer_list_tvNoTimer);
        addButton = findViewById(R.id.a_timer_list_btnAddTimer);
        // The adapter gets the same timers instance, so the later clear and addAll in showTimers
        // reach it without a new adapter.
        adapter = new TimerItemAdapter(this, timers, getDeviceType(), 0, getGroupMacs());
        // Turning a timer on or off saves the list at once.
        adapter.setOnActionListener(item -> saveTimers());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> showTimerMenu(position));
        addButton.setOnClickListener(v -> openEditor(null));
        loadTimers();
    }

    /**
     * Local devices are asked over the LAN, remote-only ones through the server; a failure offers
     * to try again or closes the screen.
     */
    private void loadTimers() {
        BaseDeviceInfo device = BaseDeviceInfo.pickPrimary(getDevices());
        showLoadingWithMessage(getString(R.string.txt_Loading));
        // Decides the route from the primary device alone, even when the group has other devices.
        if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            // The reply arrives as a hex string, which is turned back into bytes before the timers
            // are decoded.
            ServerApi.sendHexRequest(device.getMacAddress(), ProtocolCodec.buildGetTimersCommand(true), 0x3A)
                    .subscribe(hex -> onTimersLoaded(ProtocolCodec.StateDecoder.decodeTimers(HexUtil.hexToBytes(hex))), new RequestErrorCallback() {
                        @Override
                        public void onRequestError(RequestErrorException e) {
                            // A server error is reported as null, so it reaches the same
                            // retry-or-close dialog as a failed LAN query.
                            onTimersLoaded(null);
                        }
                    });
            return;
        }
        new AsyncTask<BaseDeviceInfo, Void, Result2<ArrayList<TimerDetailItem>>>() {
            @Override
            protected Result2<ArrayList<TimerDetailItem>> doInBackground(BaseDeviceInfo... devices) {
                return DeviceProtocol.queryTimers(devices[0]);
            }

            @Override
            protected void onPostExecute(Result2<ArrayList<TimerDetailItem>> result) {
                // Any code other than 0 counts as a failure and is passed on as null.
                onTimersLoaded(result.getCode() == 0 ? result.getData() : null);
            }
        }.execute(device);
    }

    /**
     * null stands for a failed load.
     */
    private void onTimersLoaded(ArrayList<TimerDetailItem> list) {
        // The loading indicator is dismissed before the finishing check, so it is closed even when
        // the screen is already going away.
        dismissLoading();
        if (isFinishing()) {
            return;
        }
        if (list == null) {
            showConfirmDialog("", getString(R.string.timer_list_load_failed), isOk -> {
                if (isOk) {
                    loadTimers();
                } else {
                    finish();
                }
            });
            return;
        }
        showTimers(list);
    }

    private void showTimers(ArrayList<TimerDetailItem> list) {
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // instance.
        timers.clear();
        timers.addAll(list);
        listView.setVisibility(timers.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(timers.isEmpty() ? View.VISIBLE : View.GONE);
        // For example, with 7 timers the add button stays visible, and with 8 it is hidden.
        addButton.setVisibility(timers.size() < MAX_TIMERS ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void saveTimers() {
        // The copy matters: showTimers clears timers before it adds from its argument, so passing
        // timers itself would leave the list empty. The command also keeps this snapshot while the
        // user goes on changing the list.
        ArrayList<TimerDetailItem> list = new ArrayList<>(timers);
        showLoadingWithMessage(getString(R.string.txt_Loading));
        sendCommandsAsync(new SetTimersCommand(getLocalDevices(), list), new SetTimersCommand(getRemoteDevices(), list), () -> {
            dismissLoading();
            showTimers(list);
        });
    }

    private void showTimerMenu(int position) {
        // The menu keeps the timer object rather than its position, so a delete removes that exact
        // item even if the list is refilled while the menu is open.
        final TimerDetailItem timer = timers.get(position);
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(1, getString(R.string.TIMER_Item_Edit)));
        items.add(new ListValueItem(2, getString(R.string.TIMER_Item_Delete)));
        ListPickerDialog dialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                if (item.value == 1) {
                    openEditor(timer);
                } else if (item.value == 2) {
                    // The item leaves the shown list before the save is sent, but the views are
                    // only refreshed by showTimers once the send completes.
                    timers.remove(timer);
                    saveTimers();
                }
            }
        };
        dialog.setItems(items);
        dialog.showPopup(rootLayout);
    }

    /**
     * A null timer adds a new one.
     */
    private void openEditor(TimerDetailItem timer) {
        Intent intent = new Intent(this, ActivityCMDTimerEditorDigitalLights.class);
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getGroupMacs());
        // The editor gets a copy, so an edit that is cancelled never changes this list.
        intent.putExtra("TimerItems", new ArrayList<>(timers));
        if (timer != null) {
            intent.putExtra("EditUniID", timer.uniId);
        }
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK && data != null) {
            ArrayList<TimerDetailItem> list = data.getParcelableArrayListExtra("TimerItems");
            if (list != null) {
                // The editor has already sent the list to the devices, so it is only shown here
                // and not saved again.
                showTimers(list);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
