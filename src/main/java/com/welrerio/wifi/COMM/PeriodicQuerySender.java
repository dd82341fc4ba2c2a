/*
 * Throttles commands through a small queue drained by a timer: each tick sends the oldest queued
 * package through TimeToSendCommandPackageBase and removes it. New packages go to the front, and a
 * full queue is emptied before the new one is added, so bursts keep only recent commands.
 * StartSendQuery must run first; before it, or after stop, the queue is null and adds and ticks do
 * nothing.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.Common.AppLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PeriodicQuerySender
{
    Timer _timer;
    public ArrayList<CommandPackage> _queryDataArrayList;
    int _queryMaxCount = 4;
    public static int SendData_DelayTime = 80;
    private Object lock = new Object();

    private void stopSendQuery() {
        AppLog.log("warit in stopSendQuery");
        synchronized(lock) {
            AppLog.log("in stopSendQuery");
            if (this._timer != null) {
                this._timer.cancel();
                this._timer = null;
            }
            if (this._queryDataArrayList != null) {
                this._queryDataArrayList.clear();
                this._queryDataArrayList = null;
            }
            AppLog.log("out stopSendQuery");
        }
    }

    private void DoSendData()
    {
        synchronized(lock) {

            if(_queryDataArrayList == null) return;
            int index = _queryDataArrayList.size() -1;
        // Takes the last element, the oldest, since adds insert at index 0; a failing send is
        // ignored and the package is still removed.
        if (index >= 0) {
                CommandPackage cmdPkg = (CommandPackage)this._queryDataArrayList.get(index);
            try {
                TimeToSendCommandPackageBase(cmdPkg);
            }catch (Exception e){

            }

            this._queryDataArrayList.remove(index);
        }
        }
    }

    public void StartSendQuery()
    {
        StartSendQuery(SendData_DelayTime, 4);
    }

    public void StartSendQuery(int delayTime, int maxCount)
    {
        this._queryMaxCount = maxCount;
        // Ticks start at once and repeat every delayTime ms, 80 by default.
        this._timer = new Timer();
        this._queryDataArrayList = new ArrayList<>();
        _timer.schedule(new TimerTask(){
         @Override
        public void run() {
                DoSendData();
            }
        }, 0L, delayTime);
    }

    public void ChangedDelayTime(int delayTime)
    {
        if (this._timer != null)
        {
            this._timer.cancel();
            this._timer = null;
        }
        // The queue is kept; only the tick rate changes.
        this._timer = new Timer();
        _timer.schedule(new TimerTask(){
         @Override
        public void run() {
                DoSendData();
            }
        }, 0L, delayTime);
    }

    public abstract void TimeToSendCommandPackageBase(CommandPackage pkg);

    public void addCommandPackageToQuery(CommandPackage pkg)
    {
        synchronized(lock) {
            if (_queryDataArrayList == null) return;
            // With the default limit of 4, adding a fifth package discards the four waiting ones
            // and leaves only the new one.
            if (this._queryDataArrayList.size() >= this._queryMaxCount)
                this._queryDataArrayList.clear();
            this._queryDataArrayList.add(0, pkg);
        }
    }

    public void stop() {
        stopSendQuery();
        AppLog.log("stopSendQuery");
    }

}
