package com.welrerio.wifi.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts a wait of a fixed length on the main thread, such as the time a device needs to restart,
 * and reports how much of it has passed. The listener gets the passed share (0 to 1) about every
 * TICK_MS, then onFinish once the whole time is over.
 */
public class ProgressTask {
    /**
     * The wait start() uses: the 18 seconds the AP settings screen counts in its dialog.
     */
    static final int DEFAULT_DURATION_MS = 18000;
    /**
     * How often the progress is reported.
     */
    static final int TICK_MS = 100;

    public interface ProgressListener {
        /**
         * progress is the share of the time passed, 0 to 1.
         */
        void onProgress(ProgressTask task, double progress);

        void onFinish(ProgressTask task);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressListener listener;
    private long startTime;
    private int duration;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long passed = SystemClock.uptimeMillis() - startTime;
            if (passed >= duration) {
                if (listener != null) {
                    listener.onProgress(ProgressTask.this, 1);
                    listener.onFinish(ProgressTask.this);
                }
                return;
            }
            if (listener != null) {
                listener.onProgress(ProgressTask.this, (double) passed / duration);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void start() {
        start(DEFAULT_DURATION_MS);
    }

    /**
     * Starts counting durationMs; a task already counting starts again from 0.
     */
    public void start(int durationMs) {
        handler.removeCallbacks(tick);
        this.duration = durationMs;
        this.startTime = SystemClock.uptimeMillis();
        tick.run();
    }
}
