/*
 * Contract for sending device commands over MQTT, with or without a response callback. It also
 * sets the subscription, takes connect callbacks and holds the device and client state listeners.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import com.welrerio.wifi.COMM.mqtt.lifecycle.LifecycleComponent;
import com.welrerio.wifi.observer.ResultCallback;

import java.util.List;

/**
 * 设备命令
 */
public interface MqttControlUseCase extends LifecycleComponent {
    /**
     * 注意：
     * <p>1. 调用后设备可能不会实际的响应请求，此时可以通过判断 {@link ResponseCallback#onReceiveFinish()} 是否调用来区分。
     * <p>2.若 {@link ResponseCallback#onReceiveFinish()}被调用，则{@link ResponseCallback#onTimeOut()}不会被调用。反之亦然；两者都会在单次生命周期内调用至多次。
     */
    boolean sendCommands(List<MqttCommand> commands, ResponseCallback callback);

    /**
     * Publishes with no response tracking and returns whether the publish was accepted.
     */
    boolean pushCommands(List<MqttCommand> commands);

    void addConnectionCallback(ResultCallback<MqttSubscription> callback);

    /**
     * Equal values are ignored; null clears the current subscription.
     */
    void setSubscription(MqttSubscription subscription);

    void setStateListener(DeviceStateListener listener);
    void setClientStateListener(ClientStateListener listener);

    interface ResponseCallback {
        /**
         * 过滤收到的消息，若返回false则会拦截不调用callback
         * 注意：
         * <p>1.若返回true后，回调callback
         * <p>2.为避免循环调用，不能在内部调用send*相关方法
         */
        boolean filter(MqttDeviceResponse response);

        void onTimeOut();

        void onReceiveFinish();
    }
}
