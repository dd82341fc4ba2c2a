package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import com.example.blelibrary.client.annotation.BleService;
import com.example.blelibrary.client.annotation.NoResponse;
import com.example.blelibrary.client.annotation.OpCode;
import com.example.blelibrary.client.annotation.Payload;
import com.example.blelibrary.client.annotation.RawData;
import com.example.blelibrary.client.annotation.Timeout;
import com.example.blelibrary.client.annotation.WithResponse;
import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.CloudParam;
import com.example.blelibrary.protocol.ConfigRouterParam;
import com.example.blelibrary.protocol.SwitchNetworkType;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;

import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;
import java.util.List;

/**
 * Ble 本地设备通信接口
 */
@BleService
public interface RequestInterface {

    /**
     * 本地控制请求
     */
    @WithResponse
    Observable<Response<String>> request(@OpCode int op_code, @RawData byte[] control);

    /**
     * 本地控制
     */
    @NoResponse
    void control(@OpCode int op_code, @RawData byte[] control);

    /**
     * 配网
     *
     * @param info SSID  &  password
     */
    @WithResponse
    Observable<Response<WifiState>> configRouter(@OpCode int op_code, @Timeout int sec, @Payload ConfigRouterParam info);

    /**
     * 获取wifi列表
     *
     * @return List<BLERouterWifiInfo>
     */
    @WithResponse
    Observable<Response<List<BLERouterWifiInfo>>> wifiList(@OpCode int op_code, @Timeout int sec, @Payload String param);

    /**
     * 获取网络连接状态
     */
    @WithResponse
    Observable<Response<WifiNetworkInfo>> checkNetwork(@OpCode int op_code, @Payload String param);

    /**
     * 配置设备云端参数
     */
    @WithResponse
    Observable<Response<String>> configCloud(@OpCode int op_code, @Payload CloudParam msg);

    /**
     * 查询设备日志
     */
    @WithResponse
    Observable<Response<HashMap<String, Object>>> checkLog(@OpCode int op_code, @Payload String param);

    /**
     * 设备重置
     */
    @NoResponse
    void resetDevice(@OpCode int op_code, @Payload String param);

    /**
     * 断开连接
     */
    @NoResponse
    void disconnect(@OpCode int op_code, @Payload String param);

    /**
     * 请求wifi状态
     */
    @WithResponse
    Observable<Response<WifiState>> wifiState(@OpCode int op_code, @Payload String param);


    /**
     * 请示切换网络
     */
    @WithResponse
    Observable<Response<String>> switchNetType(@OpCode int op_code, @Payload SwitchNetworkType netType);
}
