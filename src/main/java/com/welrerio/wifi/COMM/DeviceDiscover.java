/*
 * Finds modules on the phone's local network over UDP and hands each one to a DiscoverListener.
 * startDeepScan goes through startDiscover, which calls abort to stop any earlier scan and then
 * opens a UDP socket on a free port. The socket's receive callback parses each reply into a
 * Module, filters it by IP, records it by MAC and posts it to the handler, which calls the
 * listener. Sending probes, waiting and reporting progress run in DiscoverTask and
 * DiscoverTimerTask. Those classes read and write this class's package-private fields directly:
 * socket, timer, timerTask, lock, aborted, timeoutMs, foundModules and listener.
 */
package com.welrerio.wifi.COMM;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Common.AppSettings;

import welrerio.wifi.library.net.NetworkBinder;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import welrerio.wifi.library.model.Module;
import welrerio.wifi.library.net.UdpClient;

public class DeviceDiscover {
    /**
     * Where the discovery text is broadcast; null means the phone's subnet (its x.x.x.255).
     */
    public static String broadcastAddress = null;

    /**
     * The phone's IPv4 address as an int; DiscoverTask derives the probe prefix from it and skips
     * its own address when probing.
     */
    int localIp; //本机IP
    /**
     * Keyed by MAC address; DiscoverTask's onPreExecute clears it, and the first reply for a MAC
     * is the one kept.
     */
    HashMap<String, Module> foundModules;
    UdpClient socket;
    /**
     * How long DiscoverTask waits after probing, and the span DiscoverTimerTask maps onto progress
     * 0–100.
     */
    int timeoutMs = 3000;
    AsyncTask<Void, Integer, Boolean> discoverTask;
    DiscoverListener listener;
    Timer timer;
    TimerTask timerTask;
    /**
     * Monitor DiscoverTask waits on after probing; DiscoverTimerTask notifies it when the time is
     * up, and onCancelled notifies it on abort.
     */
    Object lock = new Object();
    /**
     * Polled by the deep-scan loop between probes so abort stops the sweep early.
     */
    boolean aborted = false;

    public DeviceDiscover(int localIpAddress) {
        this.foundModules = new HashMap<>();
        this.localIp = localIpAddress;
    }

    public interface DiscoverListener {

        void onFoundModule(DeviceDiscover hfLEDDiscover, Module module);

        void onProgressChanged(DeviceDiscover hfLEDDiscover, int progress);

        void onScanFinished(DeviceDiscover hfLEDDiscover, HashMap<String, Module> modules);
    }

    /**
     * Counts back-to-back empty scans: an attempt less than 50 s after the last one adds 1,
     * otherwise the count restarts at 1. Example: count 2 at t=0 becomes 3 at t=30 s, but 1 at
     * t=60 s. DiscoverTask calls this only when a scan found nothing.
     */
    final void recordDiscoverAttempt() {
        AppSettings settings = AppSettings.getInstance();
        long lastAttempt = settings.getLastDiscoverTime();
        int scanCount = settings.getDiscoverCount();
        long deltaTime = System.currentTimeMillis() - lastAttempt;
        if (deltaTime < 50 * 1000) {
            scanCount++;
            settings.setDiscoverCount(scanCount);
        } else {
            settings.setDiscoverCount(1);
        }
        settings.setLastDiscoverTime(System.currentTimeMillis());
    }

    /**
     * abort() closes any previous socket and task first. aborted is cleared only afterwards,
     * otherwise the new deep-scan loop would exit at once.
     */
    private void startDiscover(int timeoutMs, ArrayList<String> ips, boolean inDepth) throws SocketException {
        this.timeoutMs = timeoutMs;
        abort();
        aborted = false;
        // Port 0 lets the system pick any free local port for sending probes and receiving
        // replies.
        socket = new UdpClient(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later the socket is handed to NetworkBinder before any probe is
            // sent.
            NetworkBinder.getInstance().bindDatagramSocket(socket.getSocket());
        }
        socket.startReceive();
        socket.setOnReceiveListener(new UdpClient.OnReceiveListener() {
            @Override
            public void onReceive(byte[] bytes) {
                String data = new String(bytes, 0, bytes.length);
                AppLog.log("discover ReceiveData :" + data);
                if (data.equals("HF-A11ASSISTHREAD")) { //ignore send data.
                    return;
                }

                // Replies that Module.parse cannot turn into a module come back as null and are
                // dropped.
                Module module =  Module.parse(data);
                if (module != null) {
                    //检查ip过滤
                    if (!ApModeChecker.isIpAllowed(module.getIp())) {
                        return;
                    }

                    String mid = module.getMacAddress();
                    // A repeated reply keeps the first stored entry, but the listener is still
                    // notified every time.
                    if (!foundModules.containsKey(mid)) {
                        foundModules.put(mid, module);
                    }
                    // The receive callback is not on the handler's thread; the message carries the
                    // module over to it.
                    Message msg = handler.obtainMessage(0);
                    msg.obj = module;
                    handler.sendMessage(msg);
                }
            }
        });

        // The task runs on the thread pool, so it does not queue behind other AsyncTasks on the
        // serial executor.
        discoverTask = new DiscoverTask(this, inDepth, ips);
        discoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Delivers found modules to the listener on the main thread
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Module module = (Module) msg.obj;
                if (listener != null) {
                    listener.onFoundModule(DeviceDiscover.this, module);
                }
            }
        }
    };

    /**
     * Can be called when nothing is running, because each part is null-checked. The aborted flag
     * is set first so the sweep loop stops. Closing the socket makes later sends fail.
     * cancel(true) interrupts the task's sleeps and cancelling the timer stops progress ticks.
     * Exceptions from closing the socket are swallowed.
     */
    public void abort() {
        aborted = true;
        AppLog.log("DeviceDiscover abort() ");

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }

        if (discoverTask != null && !discoverTask.isCancelled()) {
            discoverTask.cancel(true);
        }

        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits 8 s after probing, passes no cached addresses and sweeps every host number on the
     * prefix.
     */
    public void startDeepScan() throws SocketException {
        AppLog.log("开始深度扫描");
        startDiscover(8 * 1000, new ArrayList<>(), true);
    }

    public void setListener(DiscoverListener listener) {
        this.listener = listener;
    }
}
