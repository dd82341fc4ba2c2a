/*
 * Handles a failed remote status query from loadStatusRemote. It keeps the fragment, device and
 * reload flag so the same request can be repeated. On error it shows a confirm dialog: yes calls
 * loadStatusRemote again with the stored values, and no finishes the activity.
 */
package com.welrerio.wifi;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

class LoadStatusCallback extends RequestErrorCallback {
    final DigitalLightsFragment fragment;
    final BaseDeviceInfo info;
    final boolean reload;

    LoadStatusCallback(DigitalLightsFragment DigitalLightsFragment, BaseDeviceInfo BaseDeviceInfo, boolean reload) {
        super();
        this.fragment = DigitalLightsFragment;
        this.info = BaseDeviceInfo;
        this.reload = reload;
    }

    @Override
    public void onRequestError(RequestErrorException requestErrorException) {
        fragment.activity.showConfirmDialog("", fragment.getString(R.string.digital_lights_load_statuses_fail), new StatusRetryListener(this));
    }

    /**
     * Reads the stored fields through the callback rather than copying them, so a retry matches
     * the original request exactly.
     */
    static class StatusRetryListener implements ActivityBase.BooleanCallback {
        private final LoadStatusCallback callback;

        StatusRetryListener(LoadStatusCallback LoadStatusCallback) {
            this.callback = LoadStatusCallback;
        }

        @Override
        public void onResult(boolean z) {
            if (z) {
                callback.fragment.loadStatusRemote(callback.info, callback.reload);
            } else {
                callback.fragment.activity.finish();
            }
        }
    }
}
