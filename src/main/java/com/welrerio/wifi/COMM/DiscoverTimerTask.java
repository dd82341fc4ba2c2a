/*
 * Runs every 100 ms on the scan's Timer thread. It turns the elapsed time into a percentage of the
 * owner's timeoutMs; for example, 2000 ms of 8000 ms gives 25. Once timeoutMs has passed, it
 * cancels and nulls owner.timer and notifies owner.lock, so the waiting DiscoverTask can finish.
 */
package com.welrerio.wifi.COMM;

import java.util.TimerTask;

class DiscoverTimerTask extends TimerTask {
    final DiscoverTask task;
    final long startTime;
    long elapsedMs;

    DiscoverTimerTask(DiscoverTask task, long startTime) {
        this.task = task;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        elapsedMs = System.currentTimeMillis() - startTime;
        if (elapsedMs <= task.owner.timeoutMs) {
            int progress = (int) (elapsedMs * 100.0f / task.owner.timeoutMs);
            task.reportProgress(progress);
        } else {
            try {
                task.owner.timer.cancel();
                task.owner.timer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (task.owner.lock) {
                task.owner.lock.notify();
            }
        }

    }
}
