/*
 * Local-network counterpart of the remote status path. The result is applied to the fragment's
 * light and redrawn. On failure a retry dialog either repeats the read through loadStatusLocal or
 * finishes the activity.
 */
package com.welrerio.wifi;

import android.os.AsyncTask;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import async.core.task.result.TaskResult;
import welrerio.wifi.library.result.Result2;

/**
 * Reads the status of one device over the local network off the main thread. The execute argument
 * is the device's IP address. The reload flag decides whether timers are loaded after a successful
 * read.
 */
class LoadStatusTask extends AsyncTask<String, Void, TaskResult<DeviceState>> {
    final DigitalLightsFragment fragment;
    final boolean reload;
    final BaseDeviceInfo info;

    LoadStatusTask(DigitalLightsFragment fragment, boolean z, BaseDeviceInfo baseDeviceInfo) {
        super();
        this.fragment = fragment;
        this.reload = z;
        this.info = baseDeviceInfo;
    }

    @Override
    protected TaskResult<DeviceState> doInBackground(String... strArr) {
        Result2<DeviceState> result = DeviceProtocol.queryDeviceState(strArr[0], 2500);
        // The library result is repackaged so onPostExecute reads the code and data through
        // TaskResult.
        return new TaskResult<>(result.getCode(), result.getData());
    }

    @Override
    protected void onPostExecute(TaskResult<DeviceState> result) {
        // A code of 0 means success. Only then is the light updated, and timers follow only when
        // reload was requested.
        if (result.getCode() == 0) {
            fragment.light.updateState(result.getData());
            fragment.refreshDisplay();
            if (reload) {
                fragment.loadTimers();
                return;
            }
            return;
        }
        // The listener holds this task to reach its fragment, device and reload flag for the
        // retry.
        fragment.activity.showConfirmDialog("", fragment.getString(R.string.digital_lights_load_statuses_fail), new LoadStatusTask.StatusRetryListener(this));
    }

    static class StatusRetryListener implements ActivityBase.BooleanCallback {
        private final LoadStatusTask task;

        StatusRetryListener(LoadStatusTask task) {
            this.task = task;
        }

        @Override
        public void onResult(boolean z) {
            if (z) {
                // An AsyncTask can execute only once, so a retry goes through loadStatusLocal,
                // which builds a new task.
                task.fragment.loadStatusLocal(task.info, task.reload);
            } else {
                task.fragment.activity.finish();
            }
        }
    }
}
