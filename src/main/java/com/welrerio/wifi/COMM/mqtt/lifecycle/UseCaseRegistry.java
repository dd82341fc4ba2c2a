/*
 * Holds one process-wide registry that maps a component interface to its instance. setClient ties
 * every component to one MQTT client: a different client destroys the old components and registers
 * a new control use case.
 */
package com.welrerio.wifi.COMM.mqtt.lifecycle;

import com.welrerio.wifi.COMM.mqtt.MqttClientProxy;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCase;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCaseImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 生命周期管理类
 * 若client改变，则所有client参与的注册结果都应该失效
 * client的状态改变时，已注册的结果可能失效( {@link LifecycleComponent#isReady()} )
 */
public class UseCaseRegistry {
    /**
     * volatile makes the double-checked lazy creation in getInstance publish a fully built
     * instance.
     */
    private static volatile UseCaseRegistry instance;

    public static UseCaseRegistry getInstance() {
        if (instance == null) {
            synchronized (UseCaseRegistry.class) {
                if (instance == null) {
                    instance = new UseCaseRegistry();
                }
            }
        }
        return instance;
    }

    private MqttClientProxy client;
    private Map<Class, LifecycleComponent> handlers = new HashMap<>();

    /**
     * Destroys each registered component but keeps the map entries.
     */
    public void destroyAll(){
        for (Class cls : handlers.keySet()) {
            handlers.get(cls).destroy();
        }
    }

    /**
     * 获取指定类型的组件
     */
    public <T extends LifecycleComponent> T get(Class<T> tClass) {
        LifecycleComponent component = handlers.get(tClass);
        if (component == null) {
            return null;
        }
        return (T) component;
    }

    /**
     * Passing the same client again does nothing; a new one destroys the old components first, and
     * put then replaces the old control use case.
     */
    public void setClient(MqttClientProxy client) {
        if (this.client == client) {
            return;
        }

        this.client = client;
        destroyAll();
        handlers.put(MqttControlUseCase.class, new MqttControlUseCaseImpl(client));
    }
}
