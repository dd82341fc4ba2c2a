package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.HandlerStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Controls the app's non-connect lights of the given networks: tracks them from their
 * advertisements (ONLINE, OFFLINE 10 s after the last one) and sends them commands by advertising
 * control frames (layout in Broadcaster), each for COMMAND_DURATION.
 */
public class ZGNonConnectHBHandler extends BaseHandler {

    private static final String TAG = ZGNonConnectHBHandler.class.getName();

    private static final int COMMAND_DURATION = 1000;

    private final Context context;

    private final List<Integer> networkIds;

    private final Set<String> macAddresses = new HashSet<>();

    private final TimeCapsuleUtils<String, NonConnectHBDevice> devices = new TimeCapsuleUtils<>(1000 * 10);

    private final Broadcaster broadcaster = new Broadcaster();

    private volatile boolean isPause = false;

    public ZGNonConnectHBHandler(Context context, List<Integer> networkIds, List<String> macAddresses) {
        this.context = context;
        this.networkIds = new ArrayList<>(networkIds);
        this.macAddresses.addAll(macAddresses);
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult scanResult) {
        if (isPause) return false;
        final NonConnectHBDevice device = NonConnectHBDevice.newDevice(bytes, scanResult);
        if (device == null) return false;
        synchronized (this) {
            if (!macAddresses.contains(device.getMacAddress()) || !networkIds.contains(device.getNetworkId())) {
                return false;
            }
        }
        device.setStatus(Status.ONLINE);
        postEvent(devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<NonConnectHBDevice>() {
            @Override
            public void accept(NonConnectHBDevice target) {
                target.setNonConnectHBDevice(device);
            }

            @Override
            public NonConnectHBDevice get() {
                return device;
            }
        }));
        return true;
    }

    @PeriodCheck(milliseconds = 10000)
    public void deviceStatusCheck() {
        devices.forEach((mac, capsule) -> {
            capsule.getObj().setStatus(Status.OFFLINE);
            postEvent(capsule.getObj());
        });
    }

    /**
     * Sends opcode and data to the light or group at meshAddress; dropped while paused or shut
     * down. mac names the target in the log only, and is null for a group.
     */
    public void write(int networkId, String mac, int meshAddress, byte opcode, byte[] data) {
        if (isPause || handlerStatus == HandlerStatus.SHUTDOWN) {
            Log.i(TAG, "write dropped: " + mac);
            return;
        }
        byte[] bytes = data == null ? new byte[0] : data;
        byte[] frame = new byte[11 + bytes.length];
        frame[0] = Broadcaster.KIND_CONTROL;
        Broadcaster.putInt(frame, 1, networkId);
        Broadcaster.putInt(frame, 5, meshAddress);
        frame[9] = broadcaster.nextSn();
        frame[10] = opcode;
        System.arraycopy(bytes, 0, frame, 11, bytes.length);
        if (!broadcaster.send(context, frame, COMMAND_DURATION)) {
            Log.i(TAG, "write failed: " + mac);
        }
    }

    /**
     * MACs no longer listed lose their device entry.
     */
    public synchronized void updateMacList(List<String> syncMacList) {
        for (String mac : macAddresses) {
            if (!syncMacList.contains(mac)) {
                devices.remove(mac);
            }
        }
        macAddresses.clear();
        macAddresses.addAll(syncMacList);
    }

    public void pause() {
        isPause = true;
        broadcaster.stop();
    }

    public void start() {
        isPause = false;
    }

    /**
     * Every device is posted OFFLINE before the list is cleared.
     */
    @Override
    public void onShutdown() {
        broadcaster.stop();
        devices.forEachAll((mac, capsule) -> {
            capsule.getObj().setStatus(Status.OFFLINE);
            postEvent(capsule.getObj());
        });
        devices.clear();
    }
}
