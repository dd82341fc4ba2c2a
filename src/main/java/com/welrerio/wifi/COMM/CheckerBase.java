/*
 * Base for timed setup checks. startTimer runs a java.util.Timer task every second that turns
 * elapsed time into progress, posts onTick to the Handler's thread, and calls complete() once the
 * timeout passes. complete() acts once: it sets progress to 1, stops the timer and, through the
 * Handler, calls the listener a single time.
 */
package com.welrerio.wifi.COMM;

import android.os.Handler;
import android.os.Message;

import com.welrerio.wifi.Common.AppLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public abstract class CheckerBase {
    public interface CheckerListener
    {
        void onChecked(CheckerBase checker);
    }
    CheckerListener listener;
    Timer timer;
    int timeoutMs = 18 * 1000;
    float progress = 0;

    protected abstract void onTick();
    /**
     * Guarded by done, so a timeout racing with a subclass result notifies the listener only once.
     */
    protected synchronized void complete() {
        if (done) return;
        done = true;
        progress = 1;
        stopTimer();
        Message msg = handler.obtainMessage(1);
        handler.sendMessage(msg);
    }
    boolean done = false;
    /**
     * Created with the constructing thread's Looper, so the listener is always called on that
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (listener != null)
                    {
                        listener.onChecked(CheckerBase.this);
                        listener = null;
                    }
                    break;
            }
        }
    };

    public float getProgress() {
        return progress;
    }

    public void setListener(CheckerListener listener)
    {
        this.listener = listener;
    }
    protected void startTimer(int timeoutMs)
    {
        stopTimer();
        timer = new Timer();
        this.timeoutMs = timeoutMs;
        long startTime = System.currentTimeMillis();
        TimerTask tt = new TimerTask() {
            long elapsed = 0;
            @Override
            public void run() {
                elapsed = System.currentTimeMillis() - startTime;
                // With a 20000 ms timeout and ticks every 1000 ms starting now, this fires on
                // roughly the first tick after 20 s.
                if (elapsed > CheckerBase.this.timeoutMs)
                {
                    try {
                        timer.cancel();
                    }
                    catch (Exception e){}
                    complete();
                }
                else {
                    // For example, 5000 ms elapsed of 20000 gives 0.25.
                    progress = (elapsed * 1.0f) / CheckerBase.this.timeoutMs * 1.0f;
                    AppLog.debug("SetupCheckerBase startTimer:" + progress);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onTick();
                        }
                    });

                }
            }
        };
        timer.schedule(tt,new Date(),1000);
    }
    public void stopTimer()
    {
        if (timer != null) timer.cancel();
    }
}
