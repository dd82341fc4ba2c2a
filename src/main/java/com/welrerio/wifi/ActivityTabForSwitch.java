/*
 * Shows four fixed tabs for a switch device and supplies nested background tasks that query a
 * device, each paired with a callback interface. onCreate takes the first online device into the
 * public deviceInfo field and closes the activity when there is none. Each task runs one query off
 * the main thread. In onPostExecute it calls onSuccess when the result code is 0 and onFailure
 * otherwise, then drops its callback reference.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.LedCommandRequest;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.DeviceDataItem;
import com.welrerio.wifi.Model.DeviceItem;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;
import java.util.Calendar;

import welrerio.wifi.library.result.Result2;

public class ActivityTabForSwitch extends ActivityTabBase {
    private ArrayList<Fragment> fragments4;
    /**
     * Set in onCreate. It is null only when no device was online, in which case finish has already
     * been requested.
     */
    public BaseDeviceInfo deviceInfo;
    public String pageName = "";

    private void openSettings() {
        Intent intent = new Intent(this, ActivitySettingSwitch.class);
        // The settings screen receives the group MACs, type and title as extras, with the same
        // keys used by the other tab activities.
        intent.putExtra("GROUP_DEVICE_MAC", getGroupMacs());
        intent.putExtra("DEVICE_TYPE", getDeviceType());
        intent.putExtra("DEVICE_TITLE", getDeviceTitle());
        startActivity(intent);
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        this.fragments4 = new ArrayList<>();
        Fragment switchPowerFragment = new SwitchPowerFragment();
        this.fragments4.add(switchPowerFragment);
        Fragment switchTimerFragment = new SwitchTimerFragment();
        this.fragments4.add(switchTimerFragment);
        Fragment switchDelayFragment = new SwitchDelayFragment();
        this.fragments4.add(switchDelayFragment);
        Fragment switchCycleFragment = new SwitchCycleFragment();
        this.fragments4.add(switchCycleFragment);
        // fragments4 is complete before any addTab call, so each call receives 4 rather than a
        // running index. Tabs are added in the order power, timer, delay, cycle.
        addTab(this.fragments4.size(), R.string.tab_name_switch, R.drawable.sle_img_tab_switch_power, switchPowerFragment);
        addTab(this.fragments4.size(), R.string.tab_name_timer, R.drawable.sle_img_tab_switch_timer, switchTimerFragment);
        addTab(this.fragments4.size(), R.string.tab_name_delay, R.drawable.sle_img_tab_switch_delay, switchDelayFragment);
        addTab(this.fragments4.size(), R.string.tab_name_cycle, R.drawable.sle_img_tab_switch_cycle, switchCycleFragment);
    }

    @Override // com.welrerio.wifi.ActivityTabBase
    protected void onPowerStateChanged(boolean power) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceInfo = findFirstOnlineDevice();
        if (this.deviceInfo == null) {
            // finish only requests closing; onCreate still returns normally, leaving deviceInfo
            // null.
            finish();
        }
    }

    @Override
    protected void updateMenuState() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tab_switch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All items, including the setting item, then pass to the superclass handler.
        if (item.getItemId() == R.id.menu_switch_setting) {
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * AsyncTask allows one execute per instance, so each query needs a new task.
     */
    public static class DeviceItemsTask extends AsyncTask<Void, Void, Result2<ArrayList<DeviceItem>>> {
        private BaseDeviceInfo deviceInfo;
        private DeviceItemsCallback callback;

        public DeviceItemsTask(BaseDeviceInfo deviceInfo, DeviceItemsCallback callback) {
            this.deviceInfo = deviceInfo;
            this.callback = callback;
        }

        @Override
        protected Result2<ArrayList<DeviceItem>> doInBackground(Void... params) {
            // Runs on the background thread; onPostExecute then delivers the result on the main
            // thread.
            return DeviceProtocol.queryDeviceItems(this.deviceInfo);
        }

        @Override
        protected void onPostExecute(Result2<ArrayList<DeviceItem>> result) {
            if (result.getCode() == 0) {
                this.callback.onSuccess(result.getData());
            } else {
                this.callback.onFailure();
            }
            // Dropping the callback after delivery stops the finished task from keeping the caller
            // reachable.
            this.callback = null;
        }
    }

    /**
     * Same shape as DeviceItemsTask, but fetches the device's timer list.
     */
    public static class TimerListTask extends AsyncTask<Void, Void, Result2<ArrayList<TimerDetailItem>>> {
        private BaseDeviceInfo deviceInfo;
        private TimerListCallback callback;

        public TimerListTask(BaseDeviceInfo deviceInfo, TimerListCallback callback) {
            this.deviceInfo = deviceInfo;
            this.callback = callback;
        }

        @Override
        protected Result2<ArrayList<TimerDetailItem>> doInBackground(Void... params) {
            return DeviceProtocol.queryTimers(this.deviceInfo);
        }

        @Override
        protected void onPostExecute(Result2<ArrayList<TimerDetailItem>> result) {
            if (result.getCode() == 0) {
                this.callback.onSuccess(result.getData());
            } else {
                this.callback.onFailure();
            }
            this.callback = null;
        }
    }

    /**
     * Unlike the other tasks, it opens its own connection to the device's IP address and decodes
     * the reply itself.
     */
    public static class DeviceClockTask extends AsyncTask<Void, Void, Result2<Calendar>> {
        private BaseDeviceInfo deviceInfo;
        private DeviceClockCallback callback;

        public DeviceClockTask(BaseDeviceInfo deviceInfo, DeviceClockCallback callback) {
            this.deviceInfo = deviceInfo;
            this.callback = callback;
        }

        @Override
        protected Result2<Calendar> doInBackground(Void... params) {
            Result2<Calendar> result = new Result2<>();
            LedCommandRequest manage = new LedCommandRequest(this.deviceInfo.getIpAddress());
            try {
                // If the readiness check on port 5577 fails, no query is sent and the result
                // carries a connection error.
                if (manage.checkReady(5577, 3000)) {
                    byte[] responseData = manage.sendAndReceive(ProtocolCodec.buildTimeQuery(false), 3000, 12);
                    // A null decode is reported as an error rather than as a success with null
                    // data.
                    Calendar c = ProtocolCodec.StateDecoder.decodeTime(responseData);
                    if (c != null) {
                        result.setData(c);
                    } else {
                        result.setError("Response empty");
                    }
                } else {
                    result.setError("Connection failed!");
                }
                return result;
            } catch (Exception e) {
                result.setError(e.getMessage());
                return result;
            } finally {
                // Runs on every path, including both returns above, so the connection is released
                // whether the query succeeded or not.
                manage.release();
            }
        }

        @Override
        protected void onPostExecute(Result2<Calendar> result) {
            // Only code 0 counts as success. The error text set in doInBackground is not passed to
            // onFailure.
            if (result.getCode() == 0) {
                this.callback.onSuccess(result.getData());
            } else {
                this.callback.onFailure();
            }
            this.callback = null;
        }
    }

    /**
     * Same shape as the other query tasks, delivering one DeviceDataItem.
     */
    public static class DeviceDataTask extends AsyncTask<Void, Void, Result2<DeviceDataItem>> {
        private BaseDeviceInfo deviceInfo;
        private DeviceDataCallback callback;

        public DeviceDataTask(BaseDeviceInfo deviceInfo, DeviceDataCallback callback) {
            this.deviceInfo = deviceInfo;
            this.callback = callback;
        }

        @Override
        protected Result2<DeviceDataItem> doInBackground(Void... params) {
            return DeviceProtocol.queryDeviceData(this.deviceInfo, 100);
        }

        @Override
        protected void onPostExecute(Result2<DeviceDataItem> result) {
            if (result.getCode() == 0) {
                this.callback.onSuccess(result.getData());
            } else {
                this.callback.onFailure();
            }
            this.callback = null;
        }
    }

    /**
     * onFailure carries no detail, so a caller cannot tell a connection error from an empty reply.
     */
    public interface DeviceItemsCallback {
        void onFailure();

        void onSuccess(ArrayList<DeviceItem> list);
    }

    public interface TimerListCallback {
        void onFailure();

        void onSuccess(ArrayList<TimerDetailItem> list);
    }

    public interface DeviceClockCallback {
        void onFailure();

        void onSuccess(Calendar calendar);
    }

    public interface DeviceDataCallback {
        void onFailure();

        void onSuccess(DeviceDataItem deviceDataItem);
    }
}
