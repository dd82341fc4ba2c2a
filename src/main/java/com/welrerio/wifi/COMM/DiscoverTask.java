/*
 * The background half of one discovery scan. onPreExecute runs on the main thread, clears the
 * owner's results and creates a fresh Timer and DiscoverTimerTask. doInBackground starts the 100
 * ms progress timer and broadcasts the probe text twice to UDP port 48899. It then either sweeps
 * each host address 1–254 on the prefix or broadcasts once more and unicasts to cached addresses.
 * Finally it blocks on owner.lock for up to timeoutMs until the timer or a cancel wakes it.
 * onPostExecute reports the collected modules to the listener and clears owner.discoverTask.
 */
package com.welrerio.wifi.COMM;

import android.os.AsyncTask;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.Common.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * The background scan is cancelled with interruption by abort(). An interrupted sleep makes it
 * return null.
 */
class DiscoverTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Owner whose package-private socket, timer, lock, aborted flag, timeoutMs, results and
     * listener this task uses directly.
     */
    final DeviceDiscover owner;
    final boolean deep;
    /**
     * Raw list of previously seen IP strings, cast to ArrayList<String> in the fast path.
     */
    final ArrayList list;

    DiscoverTask(DeviceDiscover owner, boolean deep, ArrayList list) {
        this.owner = owner;
        this.deep = deep;
        this.list = list;
    }

    // Lets the timer task publish progress
    void reportProgress(int progress) {
        publishProgress(progress);
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        String ip;
        String ip_dst;
        AppLog.log("DeviceDiscover doInBackground");
        // Needs the timer and timer task that onPreExecute created; the first tick fires at once,
        // then every 100 ms.
        owner.timer.schedule(owner.timerTask, new Date(), 100);
        String current_network = HexUtil.intToIp(owner.localIp);
        ip = HexUtil.getIpPrefix(owner.localIp);
        ip_dst = DeviceDiscover.broadcastAddress != null ? DeviceDiscover.broadcastAddress : ip + "255";
        try {
            // If a send fails, the IOException is only logged and the scan goes on. An interrupt,
            // as from abort's cancel(true), ends the task with null.
            owner.socket.send("HF-A11ASSISTHREAD", ip_dst, 48899);
            AppLog.log("DeviceDiscover SendData ip:" + ip_dst);
            Thread.sleep(1000);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            return null;
        }

        try {
            owner.socket.send("HF-A11ASSISTHREAD", ip_dst, 48899);
            AppLog.log("DeviceDiscover SendData ip:" + ip_dst);
            // The second broadcast is followed by a shorter 500 ms pause.
            Thread.sleep(500);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            return null;
        }

        if (deep) { //全面深度扫描
            AppLog.log("DeviceDiscover InDepth:" + owner.timeoutMs);

            // Sends to hosts 1..254 and skips the phone's own address. Each probe waits 10 ms, so
            // about 2.5 s of pauses in all. The aborted flag is checked before each host.
            for (int i = 1; i <= 254; i++) {
                if (owner.aborted) break;
                ip_dst = ip + String.valueOf(i);
                if (ip_dst.equalsIgnoreCase(current_network)) {
                    continue;
                }
                try {
                    Thread.sleep(10);
                    owner.socket.send("HF-A11ASSISTHREAD", ip_dst, 48899);
                } catch (InterruptedException e) {
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            AppLog.log("DeviceDiscover Fast:" + owner.timeoutMs);
            try {
                // Fast path: a third broadcast, a 500 ms pause, then one unicast probe to each
                // cached address other than the phone's own.
                owner.socket.send("HF-A11ASSISTHREAD", ip_dst, 48899);
                AppLog.log("DeviceDiscover SendData ip:" + ip_dst);
                Thread.sleep(500);

                //查找附近已发现的设备，再发一轮
                for (String cached_ip : (ArrayList<String>) list) {
                    if (cached_ip.equalsIgnoreCase(current_network)) {
                        continue;
                    }
                    owner.socket.send("HF-A11ASSISTHREAD", cached_ip, 48899);
                    Thread.sleep(10);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                return null;
            }
        }

        synchronized (owner.lock) {
            try {
                // The timer task nulls owner.timer once timeoutMs has passed, so the wait is
                // skipped then. Otherwise the thread waits until DiscoverTimerTask or onCancelled
                // notifies, or timeoutMs elapses. An interrupted wait is only logged.
                if (owner.timer != null) {
                    owner.lock.wait(owner.timeoutMs);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A cancelled task returns null, and AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (isCancelled()) return null;
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Only scans that found nothing are counted by recordDiscoverAttempt.
        if (owner.foundModules.size() == 0) {
            owner.recordDiscoverAttempt();
        }
        AppLog.log("Discover task is completed!:" + String.valueOf(owner.foundModules.size()));
        if (owner.listener != null)
        {
            owner.listener.onScanFinished(owner, owner.foundModules);
        }
        // Dropping the reference lets a later abort skip cancelling a task that has already
        // finished.
        owner.discoverTask = null;
    }

    //update UI.
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Progress is the 0–100 percentage computed by DiscoverTimerTask.
        int progress = values[0];
        if (owner.listener != null) {
            owner.listener.onProgressChanged(owner, progress);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Wakes the background wait on owner.lock so a cancelled scan does not sit out the full
        // timeout.
        synchronized (owner.lock) {
            owner.lock.notify();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        AppLog.log("DeviceDiscover onPreExecute");
        // Runs before doInBackground, so results from an earlier scan never mix with this one.
        owner.foundModules.clear(); //清除之前搜索到的设备
        long startTime = System.currentTimeMillis();

        //开始计时
        owner.timer = new Timer();
        owner.timerTask = new DiscoverTimerTask(this, startTime);
    }
}
