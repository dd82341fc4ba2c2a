/*
 * Manual test screen for two BLE scans. One pair of buttons starts and stops a scan that is given
 * the stored device MACs; the other pair starts and stops the add-device scan. Each button updates
 * its status label. Devices from the first scan are logged through the controller listener. While
 * the activity is started it also listens on the event bus and logs a summary of the controller's
 * collected list on each ResultEvent.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.PIX01.blev2.R;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.LwlEventBus.ThreadMode;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.observer.EventPoster;

import java.util.ArrayList;

public class TestDeviceScanActivity extends AppCompatActivity {

    private Button controlOnButton;
    private Button controlOffButton;
    private Button newOnButton;
    private Button newOffButton;
    private TextView controlStatusText;
    private TextView newStatusText;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_device_scan);

        controlOnButton = findViewById(R.id.on1);
        controlOffButton = findViewById(R.id.off1);
        newOnButton = findViewById(R.id.on2);
        newOffButton = findViewById(R.id.off2);
        controlStatusText = findViewById(R.id.tv1);
        newStatusText = findViewById(R.id.tv2);


        controlOnButton.setOnClickListener(this::controlOn);
        controlOffButton.setOnClickListener(this::controlOff);
        newOnButton.setOnClickListener(this::newOn);
        newOffButton.setOnClickListener(this::newOff);

        BleScanController.getInstance().setListener((LEDNetWFDevice device) ->
                Log.i("TestDeviceScan", "ControlScan:" + device.getName()));
    }

    private void controlOn(View view) {
        // The scan is given the MAC list that DeviceManager returns at the moment of the click.
        BleScanController.getInstance().startScan(8, DeviceManager.getBleDeviceMacs());
        controlStatusText.setText("Control:on");
    }

    private void controlOff(View view) {
        BleScanController.getInstance().stopWhitelistScan();
        controlStatusText.setText("Control:off");
    }


    private void newOn(View view) {
        BleScanController.getInstance().startAddScan();
        newStatusText.setText("New:on");
    }

    private void newOff(View view) {
        BleScanController.getInstance().stopAddScan();
        newStatusText.setText("New:off");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register in onStart and unregister in onStop, so events arrive only while the activity
        // is started, with one unregister for each register.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread. It ignores the event's contents and rereads the controller's whole
     * list on every event.
     */
    @Subscribe(thread = ThreadMode.MAIN_THREAD)
    public void newDeviceSize(EventPoster.ResultEvent resultEvent) {
        ArrayList<WifiInfo> list = BleScanController.getInstance().getBleWifiList();
        StringBuilder sb = new StringBuilder();
        for (WifiInfo blew : list) {

                // BleWifiInfo entries use their BLE summary and others the plain summary. Every
                // entry, including the last, is followed by "|".
                sb.append(blew instanceof BleWifiInfo ? ((BleWifiInfo) blew).getBleSummary() : blew.getSummary()).append("|");

        }
        Log.i("TestDeviceScan", "NewScan:" + sb);
    }


    @Override
    protected void onStop() {
        // Unregisters before super.onStop, so no event reaches the handler during or after
        // stopping.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
