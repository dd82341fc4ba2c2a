/*
 * Publishes device state changes on two buses. The single-device form posts a converted
 * Messages.DeviceInfoBase as a FlutterEvent on the default bus, then calls the list form. The list
 * form posts one DeviceStateUpdateEvent on the Flutter event bus.
 */
package com.welrerio.wifi.flutter.plugin;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LwlEventBus.EventBus;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.event.DeviceStateUpdateEvent;
import com.welrerio.wifi.flutter.event.FlutterEvent;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

public class LedWifiAppApiManager {

    public static void notifyDeviceStatusChanged(BaseDeviceInfo deviceInfo) {
        Messages.DeviceInfoBase flutter = DataTransformationToFlutter.transFormationFromDevice(deviceInfo);
        EventBus.getDefault().post(new FlutterEvent(flutter));

        notifyDeviceStatusChanged(Collections.singletonList(deviceInfo));
    }

    public static void notifyDeviceStatusChanged(List<BaseDeviceInfo> deviceInfos) {
        // The conversion runs synchronously, so the event is posted before this returns, with one
        // bean per device in input order; an empty list still posts an event holding an empty
        // list.
        Observable.fromIterable(deviceInfos)
                .map(DataTransformationToFlutter::transFormationFromBaseDevice)
                .toList()
                .subscribe(deviceAgreementBeans -> {
                    FlutterUtil.getFlutterEventBus().post(new DeviceStateUpdateEvent(deviceAgreementBeans));
                });
    }
}
