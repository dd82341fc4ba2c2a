/*
 * Contract for registry-held components: a readiness check and a destroy hook.
 */
package com.welrerio.wifi.COMM.mqtt.lifecycle;

public interface LifecycleComponent {
    /**
     * 组件是否可用
     */
    boolean isReady();

    /**
     * 组件生命周期结束，释放资源
     * 当client切换时，已注册的组件会收到destroy()通知
     */
    void destroy();
}
