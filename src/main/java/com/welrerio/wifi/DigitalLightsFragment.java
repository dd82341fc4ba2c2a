/*
 * Shows a digital light's clock, temperature, humidity, brightness, volume and temperature format,
 * plus a list of its enabled timers. After the views are bound, the primary device from the tab
 * activity is picked and its status is read. The read is local through LoadStatusTask or remote
 * through ServerApi, chosen by connection status. A successful first read then loads timers by the
 * same local or remote split. Timer edits and deletes go through saveTimers, which sends the list
 * to the local and remote device sets and then redraws it. A java.util.Timer ticks once a second
 * into uiHandler, which shows the phone's clock; onStop cancels the tick and onResume restarts it
 * if it was running.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.utils.hex.HexUtil;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.Protocol.TimerSaveTask;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Model.DeviceDataItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.UserControl.DialogHelper;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.adapter.TimerItemAdapter;
import com.welrerio.wifi.devicehttp.ServerApi;

import async.core.task.result.TaskResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalLightsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The primary device cast to the digital light type, set in _Iinitialization. refreshDisplay,
     * openBrightnessSettings and openSettings dereference it, so they must run only after a device
     * was found.
     */
    Digital_Light_0xd1 light = null;

    private LinearLayout linearLayout;
    private TextView brightnessTextView;
    private TextView tempValueTextView;
    private TextView humidityTextView;
    private TextView tempFormatTextView;
    private TextView volumeTextView;
    private TextView timeTextView;
    private ListView listView;
    private TimerItemAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so setTimerItems edits it in place and then
     * notifies. It holds only enabled timers, and row positions index into it.
     */
    private ArrayList<TimerDetailItem> items = new ArrayList<>();
    /**
     * Null whenever no tick is scheduled; stopRefreshTimer resets it so the next start builds a
     * fresh Timer.
     */
    private Timer mTime;
    /**
     * Set by onStop only when a tick was actually running, so onResume restarts only what onStop
     * stopped.
     */
    private boolean mRefreshStopped;

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled to force
     * startRefreshTimer to create a new one.
     */
    private void stopRefreshTimer() {
        if (mTime != null) {
            mTime.cancel();
            mTime = null;
        }
    }

    /**
     * Async results can arrive after the activity starts finishing, so views are left alone then.
     * The date keeps today's day but takes hour and minute from the device. Brightness and volume
     * are fractions scaled and truncated: 0.5 shows "50%", and 0.999 shows "99%".
     */
    final void refreshDisplay() {
        if (!activity.isFinishing()) {
            DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = new Date();
            date.setHours(light.getHour());
            date.setMinutes(light.getMinute());
            timeTextView.setText(simpleDateFormat.format(date));
            tempValueTextView.setText(String.valueOf(light.getTempValue()));
            humidityTextView.setText(String.valueOf(light.getHumidityValue()));
            brightnessTextView.setText(String.valueOf((int) (light.getBrightness() * 100.0f)) + "%");
            volumeTextView.setText(String.valueOf((int) (light.getVolume() * 100.0f)) + "%");
            tempFormatTextView.setText(light.getTempFormat());
        }
    }

    /**
     * light is assigned before the null check; a null cast is allowed, so the no-device dialog
     * path still works. A device with neither online status triggers no load at all. Each load is
     * started with reload true, so a successful status read goes on to load timers.
     */
    private void _Iinitialization() {
        BaseDeviceInfo firstDevice = BaseDeviceInfo.pickPrimary(getTabActivity().getDevices());
        light = (Digital_Light_0xd1) firstDevice;
        if (firstDevice == null) {
            activity.showDialogWithCallback("", getString(R.string.LIST_no_device), new ActivityBase.BooleanCallback() {

                @Override
                public void onResult(boolean z) {
                    onNoDeviceDismissed(z);
                }
            });
        } else if (firstDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            loadStatusLocal(firstDevice, true);
        } else if (firstDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadStatusRemote(firstDevice, true);
        }
    }

    /**
     * The dialog's answer is ignored; without a device the screen always closes.
     */
    private void onNoDeviceDismissed(boolean z) {
        activity.finish();
    }

    private void _bindViews(View view) {
        linearLayout = view.findViewById(R.id.a_command_digital_lights_rootLayout);
        Button button = view.findViewById(R.id.a_command_digital_lights_btnAddTimer);
        TextView setting = view.findViewById(R.id.a_command_digital_lights_btnSetting);
        listView = view.findViewById(R.id.a_command_digital_lights_ListView);
        brightnessTextView = view.findViewById(R.id.a_command_digital_lights_tvBrightness);
        humidityTextView = view.findViewById(R.id.a_command_digital_lights_tvHumidityValue);
        tempValueTextView = view.findViewById(R.id.a_command_digital_lights_tvTempValue);
        tempFormatTextView = view.findViewById(R.id.a_command_digital_lights_tvTempFormat);
        timeTextView = view.findViewById(R.id.a_command_digital_lights_tvTime);
        volumeTextView = view.findViewById(R.id.a_command_digital_lights_tvVolume);
        setting.setOnClickListener(this);
        button.setOnClickListener(this);
        // The adapter shares the items list, and its action callback saves the whole list, not
        // just the touched item.
        adapter = new TimerItemAdapter(activity, items, getTabActivity().getDeviceType(), 0, getTabActivity().getGroupMacs());
        adapter.setOnActionListener(new TimerItemAdapter.OnActionListener() {

            @Override
            public void onAction(TimerDetailItem item) {
                saveTimers();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                showTimerItemMenu(i);
            }
        });
    }

    /**
     * A Handler created without a Looper argument binds to the creating thread's looper, so timer
     * ticks are handled there. The message content is not read. Each tick writes the phone's
     * current time, replacing the device time that refreshDisplay wrote.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            DateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = new Date(System.currentTimeMillis());
            timeTextView.setText(simpleDateFormat.format(date));
        }
    };

    /**
     * On success the hex reply is decoded and applied. On any request error, LoadStatusCallback
     * offers a retry that repeats this call with the same device and reload flag.
     */
    final void loadStatusRemote(final BaseDeviceInfo info, final boolean reload) {
        byte[] buildStatusRequest = ProtocolCodec.buildStateQuery();
        ServerApi.sendHexRequest(info.getMacAddress(), buildStatusRequest, 0x0E).subscribe(hexStr -> applyStatusResponse(reload, hexStr), new LoadStatusCallback(this, info, reload));
    }

    private void applyStatusResponse(boolean reload, String hexStr) {
        DeviceState state = ProtocolCodec.StateDecoder.decode(HexUtil.hexToBytes(hexStr), true);
        light.updateState(state);
        refreshDisplay();
        if (reload) {
            loadTimers();
        }
    }

    /**
     * The device is passed as well as its IP so that a failed read can be retried through this
     * same method.
     */
    final void loadStatusLocal(BaseDeviceInfo device, boolean reload) {
        new LoadStatusTask(this, reload, device).execute(device.getIpAddress());
    }

    /**
     * Disabled timers are dropped. For example, three timers with one disabled leave two rows. The
     * list must not be the items field itself, because clear would empty it before the loop reads
     * it.
     */
    private void setTimerItems(ArrayList<TimerDetailItem> list) {
        items.clear();
        for (TimerDetailItem item : list) {
            if (item.isEnabled()) {
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The brightness callback stores the new value and sends a mode command, but it does not
     * redraw. The volume callback stores the value, redraws and sends. Both casts require the host
     * activity to be ActivityTabForDigitalLights.
     */
    private void openBrightnessSettings() {
        DialogHelper dialogHelper = new DialogHelper(activity) {
            @Override
            public void onBrightnessChanged(int i, boolean z) {
                light.setBrightness(i);
                ((ActivityTabForDigitalLights) DigitalLightsFragment.this.getActivity()).sendModeCommand(i, z);
            }

            @Override
            public void onModeArgChanged(int i, int i2) {
                light.setVolume(i2);
                refreshDisplay();
                ((ActivityTabForDigitalLights) DigitalLightsFragment.this.getActivity()).sendModeArgCommand(i, i2, true);
            }
        };
        // The dialog works in 0 to 255, so the stored fractions are scaled up. For example,
        // brightness 0.5 gives an initial value of 127.
        dialogHelper.setInitialValues((int) (light.getBrightness() * 255.0f), (int) ((float) 255 * light.getVolume()));
        dialogHelper.showAt(linearLayout);
    }

    /**
     * One snapshot serves both save tasks and is later fed to setTimerItems. The copy is what lets
     * setTimerItems clear the field safely while iterating. The loading indicator stays up until
     * sendCommandsAsync reports completion.
     */
    private void saveTimers() {
        ArrayList<TimerDetailItem> items = new ArrayList<TimerDetailItem>(this.items);
        final TimerSaveTask localSaveTask = new TimerSaveTask(getTabActivity().getLocalDevices(), items);
        final TimerSaveTask remoteSaveTask = new TimerSaveTask(getTabActivity().getRemoteDevices(), items);
        activity.showLoadingWithMessage(getString(R.string.txt_Loading));
        getTabActivity().sendCommandsAsync(localSaveTask, remoteSaveTask, new ActivityBase.CompletionCallback() {
            @Override
            public void onComplete() {
                setTimerItems(items);
                activity.dismissLoading();
            }
        });
    }

    private void showTimerItemMenu(int position) {
        // The position comes from the list view, so it indexes the displayed, filtered list.
        final TimerDetailItem item = items.get(position);
        // This local list shadows the field, so the delete branch must name
        // DigitalLightsFragment.this.items.
        ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
        items.add(new ListValueItem(1, getString(R.string.TIMER_Item_Edit)));
        items.add(new ListValueItem(2, getString(R.string.TIMER_Item_Delete)));
        ListPickerDialog listPickerDialog = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                switch (listValueItem.value) {
                    case 1:
                        openTimerEditor(item);
                        break;
                    case 2:
                        // The timer is removed by object identity and the reduced list is pushed
                        // to the devices right away.
                        DigitalLightsFragment.this.items.remove(item);
                        saveTimers();
                        break;
                }
            }
        };
        listPickerDialog.setItems(items);
        listPickerDialog.showPopup(linearLayout);
    }

    private void startRefreshTimer(int i) {
        if (mTime == null) {
            mTime = new Timer();
        }
        // The first tick fires at once, then every 1000 ms.
        mTime.schedule(new TimerTask() {

            @Override
            public void run() {
                // The Timer runs on its own background thread, so view updates are handed to
                // uiHandler rather than done here.
                uiHandler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    private void openTimerEditor(TimerDetailItem item) {
        // A null item means a new timer. Otherwise uniId tells the editor which entry in the
        // full list to edit. The result arrives under request code 1.
        Intent intent = new Intent(activity, ActivityCMDTimerEditorDigitalLights.class);
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupMacs());
        // Only the enabled timers shown here go to the editor.
        intent.putExtra("TimerItems", items);
        if (item != null) {
            intent.putExtra("EditUniID", item.uniId);
        }
        startActivityForResult(intent, 1);
    }

    // Request code 1: timer editor, 2: device settings
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // -1 is Activity.RESULT_OK. The returned list replaces the display but is not sent
                // to the device from this method.
                if (data != null && resultCode == -1) {
                    ArrayList<TimerDetailItem> items = data.getParcelableArrayListExtra("TimerItems");
                    if (items != null) {
                        setTimerItems(items);
                    }
                }
                break;
            case 2:
                if (resultCode == -1) {
                    // After settings are saved, the status is reloaded after a delay. The clock
                    // refresh is restarted by onResume on this path.
                    checkDeviceAfterDelay();
                    return;
                }
                break;
            default:
                // Unknown request codes return before restarting the clock tick.
                return;
        }
        // Reached after the timer editor for any result, and after settings when they were not
        // saved.
        startRefreshTimer(3);
    }

    private void checkDeviceAfterDelay() {
        // Waits 3000 ms off the main thread, then re-reads status with reload false, so timers are
        // not reloaded.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupted wait is only logged; the status read still runs.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void vo) {
                // The fragment may have been detached during the wait, so the tab activity is
                // checked before use.
                if (getTabActivity() != null) {
                    ArrayList<BaseDeviceInfo> devices = getTabActivity().getDevices();
                    if (devices != null && devices.size() > 0) {
                        BaseDeviceInfo firstDevice = BaseDeviceInfo.pickPrimary(devices);
                        if (firstDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
                            loadStatusLocal(firstDevice, false);
                        } else if (firstDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                            loadStatusRemote(firstDevice, false);
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View viess) {
        switch (viess.getId()) {
            case R.id.a_command_digital_lights_btnSetting:
                openBrightnessSettings();
                break;
            case R.id.a_command_digital_lights_btnAddTimer:
                openTimerEditor(null);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views and the adapter must exist before initialization, because its async results call
        // refreshDisplay and setTimerItems.
        _bindViews(view);
        _Iinitialization();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied.
        return layoutInflater.inflate(R.layout.fragment_digital_lights, null);
    }

    /**
     * The primary device is picked again on each call. A device that is missing or neither locally
     * nor remotely online gets the no-device dialog, which always finishes the activity.
     */
    final void loadTimers() {
        BaseDeviceInfo deviceInfo = BaseDeviceInfo.pickPrimary(getTabActivity().getDevices());
        if (deviceInfo != null && deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            loadTimersLocal(deviceInfo);
        } else if (deviceInfo != null && deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            loadTimersRemote(deviceInfo);
        } else {
            activity.showDialogWithCallback("", getString(R.string.LIST_no_device), new ActivityBase.BooleanCallback() {

                @Override
                public void onResult(boolean z) {
                    activity.finish();
                }
            });
        }
    }

    private void loadTimersLocal(final BaseDeviceInfo deviceInfo) {
        activity.showLoadingWithMessage(getString(R.string.txt_Loading));

        new AsyncTask<String, Void, TaskResult<DeviceDataItem>>() {

            @Override
            protected TaskResult<DeviceDataItem> doInBackground(String... params) {
                deviceInfo.getMacAddress();
                return DeviceProtocol.queryTimerData(deviceInfo);
            }

            @Override
            protected void onPostExecute(TaskResult<DeviceDataItem> result) {
                activity.dismissLoading();
                if (result.getCode() == 0) {
                    DeviceDataItem data = result.getData();
                    setTimerItems(data.timers);
                } else {
                    activity.showConfirmDialog("", getString(R.string.digital_lights_load_timer_fail), new ActivityBase.BooleanCallback() {

                        @Override
                        public void onResult(boolean z) {
                            if (z) {
                                loadTimers();
                            } else {
                                activity.finish();
                            }
                        }
                    });
                }
                startRefreshTimer(30);
            }
        }.execute();
    }

    private void loadTimersRemote(BaseDeviceInfo deviceInfo) {
        activity.showLoadingWithMessage(getString(R.string.txt_Loading));
        byte[] buildTimerRequest = ProtocolCodec.buildGetTimersCommand(true);
        // On success parseTimerResponse dismisses the loading indicator. On error it is dismissed
        // here and the same retry-or-finish dialog is shown; no clock tick is started on this
        // path.
        ServerApi.sendHexRequest(deviceInfo.getMacAddress(), buildTimerRequest, 0x3A).subscribe(hex -> parseTimerResponse(hex), new RequestErrorCallback() {

            @Override
            public void onRequestError(RequestErrorException e) {
                activity.dismissLoading();
                activity.showConfirmDialog("", getString(R.string.digital_lights_load_timer_fail), new ActivityBase.BooleanCallback() {

                    @Override
                    public void onResult(boolean z) {
                        if (z) {
                            loadTimers();
                        } else {
                            activity.finish();
                        }
                    }
                });
            }
        });
    }

    private void parseTimerResponse(String hex) {
        activity.dismissLoading();
        ArrayList<TimerDetailItem> timerDetailItems = ProtocolCodec.StateDecoder.decodeTimers(HexUtil.hexToBytes(hex));
        // A null decode leaves the list unchanged and starts no tick, though loading is already
        // dismissed.
        if (timerDetailItems != null) {
            ArrayList<TimerDetailItem> itemSelectedItems = new ArrayList<TimerDetailItem>();
            for (TimerDetailItem item : timerDetailItems) {
                if (item.isEnabled()) {
                    itemSelectedItems.add(item);
                }
            }
            // The list is already filtered here, and setTimerItems filters it again with the same
            // test.
            setTimerItems(itemSelectedItems);
            startRefreshTimer(30);
        }
    }

    @Override
    public void onStop() {
        // Stops the tick while the fragment is not visible. onActivityResult or onResume restarts it.
        if (mTime != null) {
            // The flag is set only when a tick existed, so a screen that never loaded timers does
            // not start one on resume.
            mRefreshStopped = true;
        }
        stopRefreshTimer();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRefreshStopped) {
            mRefreshStopped = false;
            // onActivityResult may already have started a new tick before resume, so a second
            // Timer is not created.
            if (mTime == null) {
                startRefreshTimer(30);
            }
        }
    }

    /**
     * Sends the device's current state to the settings screen under request code 2, whose OK
     * result triggers the delayed status re-read.
     */
    public void openSettings() {
        Intent intent = new Intent(activity, ActivitySettingDigitalLights.class);
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupMacs());
        intent.putExtra("Device_State", light.getState());
        startActivityForResult(intent, 2);
    }
}
