package com.welrerio.wifi.activity.DeviceSetup.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.LwlEventBus.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hears Bluetooth being turned on and off (BluetoothAdapter.ACTION_STATE_CHANGED). A screen
 * registers a StateListener on itself; any other object registers its {@code @Subscribe} methods
 * for {@link BluetoothState}, which one receiver on the app posts on the event bus.
 */
public class BluetoothStateBroadcastReceive extends BroadcastReceiver {

    public enum BluetoothState {
        TURN_ON,
        TURN_OFF
    }

    public interface StateListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();
    }

    private static final Map<Context, BluetoothStateBroadcastReceive> receivers = new HashMap<>();
    private static BluetoothStateBroadcastReceive busReceiver;
    private static Context busContext;
    private static final Set<Object> busSubscribers = new HashSet<>();

    /**
     * Null for the receiver that posts on the event bus.
     */
    private final StateListener listener;

    private BluetoothStateBroadcastReceive(StateListener listener) {
        this.listener = listener;
    }

    /**
     * The receiver that posts on the event bus is registered while any subscriber is.
     */
    public static synchronized void register(Object subscriber) {
        if (busReceiver == null) {
            busReceiver = new BluetoothStateBroadcastReceive(null);
            busContext = App.getInstance();
            busContext.registerReceiver(busReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        busSubscribers.add(subscriber);
        EventBus.getDefault().register(subscriber);
    }

    /**
     * One listener per context; a second call replaces the first.
     */
    public static synchronized void register(Context context, StateListener listener) {
        BluetoothStateBroadcastReceive previous = receivers.remove(context);
        if (previous != null) {
            context.unregisterReceiver(previous);
        }
        BluetoothStateBroadcastReceive receiver = new BluetoothStateBroadcastReceive(listener);
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        receivers.put(context, receiver);
    }

    /**
     * Undoes either register for that object.
     */
    public static synchronized void unregister(Object owner) {
        BluetoothStateBroadcastReceive receiver = receivers.remove(owner);
        if (receiver != null) {
            ((Context) owner).unregisterReceiver(receiver);
        }
        if (busSubscribers.remove(owner)) {
            if (busSubscribers.isEmpty()) {
                busContext.unregisterReceiver(busReceiver);
                busReceiver = null;
            }
            EventBus.getDefault().unregister(owner);
        }
    }

    /**
     * Only the end states count: STATE_ON and STATE_OFF.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
            return;
        }
        if (listener == null) {
            EventBus.getDefault().post(state == BluetoothAdapter.STATE_ON ? BluetoothState.TURN_ON : BluetoothState.TURN_OFF);
        } else if (state == BluetoothAdapter.STATE_ON) {
            listener.onBluetoothEnabled();
        } else {
            listener.onBluetoothDisabled();
        }
    }
}
