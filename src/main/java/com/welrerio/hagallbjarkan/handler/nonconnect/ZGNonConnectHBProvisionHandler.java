/*
 * Parses each advertisement into a NonConnectHBDevice and reports it. A parsed device also
 * completes a pending provisioning when its MAC is pending and it advertises the expected
 * networkId. provisionDevice runs on the io scheduler and follows a fixed order: it registers a
 * Pending under the MAC, advertises the provision frame, and blocks on that Pending's future. It
 * then emits the device, or an error. The pendings map is shared between the scan callback and the
 * provisioning thread, and both touch it only while synchronized on this handler.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.zghb.ProvisionException;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds non-connect lights not yet added, and provisions one into a network: advertises a
 * provision frame (layout in Broadcaster) until the light advertises itself with that networkId,
 * for at most PROVISION_TIMEOUT.
 */
public class ZGNonConnectHBProvisionHandler extends ProvisionHandler {

    /**
     * Bounds both how long the provision frame is advertised and how long the reply is awaited.
     */
    private static final int PROVISION_TIMEOUT = 10000;

    private final Broadcaster broadcaster = new Broadcaster();

    /**
     * A light being provisioned: the network it should join, and the future its first
     * advertisement in that network completes.
     */
    private static class Pending {
        final int networkId;
        final ResultFuture<NonConnectHBDevice> joined = new ResultFuture<>();

        Pending(int networkId) {
            this.networkId = networkId;
        }
    }

    /**
     * One entry per MAC; a second put for the same MAC replaces the first.
     */
    private final Map<String, Pending> pendings = new HashMap<>();

    public ZGNonConnectHBProvisionHandler(List<String> macAddresses) {
        super(macAddresses);
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult scanResult) {
        NonConnectHBDevice device = NonConnectHBDevice.newDevice(bytes, scanResult);
        if (device == null) {
            return false;
        }
        synchronized (this) {
            Pending pending = pendings.get(device.getMacAddress());
            // A light still advertising another network does not count. ResultFuture keeps only
            // the first value, so later advertisements are ignored.
            if (pending != null && pending.networkId == device.getNetworkId()) {
                pending.joined.setValue(device);
            }
        }
        // Every parsed device is reported, whether or not it is pending.
        return report(device);
    }

    /**
     * Emits the light as it advertises itself in the network and completes, or fails with a
     * ProvisionException.
     */
    public Observable<NonConnectHBDevice> provisionDevice(Context context, int networkId, NonConnectHBDevice device) {
        return RxJavaUtils.create(emitter -> {
            String mac = device.getMacAddress();
            Pending pending = new Pending(networkId);
            synchronized (this) {
                // Registered before the frame is sent, so an advertisement that arrives right away
                // finds its entry.
                pendings.put(mac, pending);
            }
            try {
                // Layout: [0] kind, [1..4] networkId, [5..10] MAC, [11] sequence. For example,
                // "12:34:56:78:9A:BC" puts 0x12 at 5 through 0xBC at 10, in text order.
                byte[] frame = new byte[12];
                frame[0] = Broadcaster.KIND_PROVISION;
                Broadcaster.putInt(frame, 1, networkId);
                String[] parts = mac.split(":");
                for (int i = 0; i < 6; i++) {
                    frame[5 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                frame[11] = broadcaster.nextSn();
                if (!broadcaster.send(context, frame, PROVISION_TIMEOUT)) {
                    emitter.onError(new ProvisionException(ProvisionException.CONNECT_FAILED, "Advertise failed."));
                    return;
                }
                NonConnectHBDevice provisioned;
                try {
                    // The timed getValue throws a RuntimeException when the time runs out, which
                    // is reported as TIMEOUT.
                    provisioned = pending.joined.getValue(PROVISION_TIMEOUT);
                } catch (RuntimeException e) {
                    emitter.onError(new ProvisionException(ProvisionException.TIMEOUT, "No reply."));
                    return;
                }
                emitter.onNext(provisioned);
                emitter.onComplete();
            } finally {
                // Runs on success, advertise failure and timeout alike, so advertising stops and
                // the entry is removed on every path.
                broadcaster.stop();
                synchronized (this) {
                    pendings.remove(mac);
                }
            }
        });
    }
}
