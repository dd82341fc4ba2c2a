/*
 * Shows a switch's non-delay timers and its clock, and reopens the timer list screen to edit them.
 * The first load happens once the tab is both created and visible; the loaded flag stops later
 * visibility changes from reading again. Only a return from the timer list screen forces another
 * read. load picks the server path for a remote-only device, or TimerListTask plus DeviceClockTask
 * otherwise. Every result ends in showTimers, which refills the list the adapter holds.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.adapter.TimerListAdapter;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Timer tab of a switch: the switch's clock (read over the LAN) and its timers that are not delay
 * timers, read like SwitchDelayFragment reads the delays. The timers are edited in the timer list
 * screen, and the tab reads them again when it comes back from it.
 */
public class SwitchTimerFragment extends BaseFragment {
    /**
     * Request code that onActivityResult matches to trigger a reload after the timer list screen.
     */
    private static final int REQUEST_TIMER_LIST = 3;

    private final ArrayList<TimerDetailItem> timerItems = new ArrayList<>();
    /**
     * The first online device of the screen; when there is none, load does nothing and the list
     * stays empty.
     */
    private BaseDeviceInfo deviceInfo;
    private TimerListAdapter timerAdapter;
    private TextView clockText;
    private TextView emptyView;
    /**
     * Set at the start of load, not on success, so a failed read is not repeated just by the tab
     * becoming visible again.
     */
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deviceInfo = getTabActivity().findFirstOnlineDevice();
        clockText = view.findViewById(R.id.f_switch_timer_tvClock);
        emptyView = view.findViewById(R.id.f_switch_timer_tvNoTimer);
        ListView listView = view.findViewById(R.id.f_switch_timer_lvTimers);
        // Switching a row on or off is saved in the timer list screen, so a tap opens it.
        timerAdapter = new TimerListAdapter(getTabActivity(), timerItems, deviceInfo, item -> openTimerList());
        listView.setAdapter(timerAdapter);
        view.findViewById(R.id.f_switch_timer_btnEdit).setOnClickListener(v -> openTimerList());
        // Covers the case where the tab was already visible before its views existed, when
        // setUserVisibleHint could not load.
        if (userVisible) {
            load();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A non-null adapter means onViewCreated has run, so the views that load and showTimers
        // touch exist.
        if (isVisibleToUser && !loaded && timerAdapter != null) {
            load();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so cancelling the timer list screen also rereads the timers.
        if (requestCode == REQUEST_TIMER_LIST) {
            load();
        }
    }

    private void openTimerList() {
        ActivityTabBase tab = getTabActivity();
        Intent intent = new Intent(tab, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", tab.getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", tab.getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", tab.getGroupMacs());
        intent.putExtra("WIRING_TYPE", tab.getWiringType());
        startActivityForResult(intent, REQUEST_TIMER_LIST);
    }

    /**
     * A device on the LAN or BLE is read through TimerListTask, a remote one through the server;
     * the clock is read only on the LAN.
     */
    private void load() {
        if (deviceInfo == null) {
            return;
        }
        loaded = true;
        // The remote branch returns early, so the clock label keeps its previous text for a
        // remote-only device.
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            getTabActivity().showLoadingWithMessage(getString(R.string.txt_Loading));
            byte[] query = ProtocolCodec.buildGetTimersCommand(true);
            ServerApi.sendHexRequest(deviceInfo.getMacAddress(), query, 100).subscribe(hex -> {
                getTabActivity().dismissLoading();
                ArrayList<TimerDetailItem> timers = ProtocolCodec.StateDecoder.decodeTimers(HexUtil.hexToBytes(hex));
                // A reply that decodes to null is shown as an empty list; a request error only
                // hides the loading indicator and leaves the list as it was.
                showTimers(timers != null ? timers : new ArrayList<>());
            }, e -> getTabActivity().dismissLoading());
            return;
        }
        getTabActivity().showLoadingWithMessage(getString(R.string.txt_Loading));
        new ActivityTabForSwitch.TimerListTask(deviceInfo, new ActivityTabForSwitch.TimerListCallback() {
            @Override
            public void onFailure() {
                getTabActivity().dismissLoading();
                // A failed read clears the list and shows the empty view rather than keeping stale
                // timers.
                showTimers(new ArrayList<>());
            }

            @Override
            public void onSuccess(ArrayList<TimerDetailItem> list) {
                getTabActivity().dismissLoading();
                showTimers(list);
            }
        }).execute();
        // Runs alongside the timer read, with no loading indicator of its own; a failure shows
        // "--:--".
        new ActivityTabForSwitch.DeviceClockTask(deviceInfo, new ActivityTabForSwitch.DeviceClockCallback() {
            @Override
            public void onFailure() {
                clockText.setText("--:--");
            }

            @Override
            public void onSuccess(Calendar calendar) {
                // 24-hour hours and minutes in the default locale, for example 14:05.
                clockText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime()));
            }
        }).execute();
    }

    /**
     * The adapter holds timerItems, so the list is refilled in place.
     */
    private void showTimers(ArrayList<TimerDetailItem> timers) {
        timerItems.clear();
        for (TimerDetailItem item : timers) {
            if (!item.isDelay()) {
                timerItems.add(item);
            }
        }
        // The empty view reflects the list after delay timers are filtered out, so a switch with
        // only delays shows it.
        emptyView.setVisibility(timerItems.isEmpty() ? View.VISIBLE : View.GONE);
        timerAdapter.notifyDataSetChanged();
    }
}
