package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.COMM.LedCommandRequest;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.DeviceDataItem;
import com.welrerio.wifi.Model.DeviceItem;
import com.welrerio.wifi.Model.TimerDetailItem;

import async.core.task.result.TaskResult;

import welrerio.wifi.library.result.RequestResult;
import welrerio.wifi.library.result.Result2;

import java.util.ArrayList;

/**
 * Blocking requests to one device over the LAN: each opens its own TCP connection to the device's
 * port 5577 (a LedCommandRequest), sends the bytes as they are, waits for the reply and closes
 * again. Call them off the main thread. A device that cannot be reached, or a reply that does not
 * come in time, gives a failed result rather than an exception.
 */
public class DeviceProtocol {
    /**
     * The controller's command port.
     */
    static final int PORT = 5577;
    /**
     * The wait for a reply when the caller gives none.
     */
    static final int TIMEOUT_MS = 5000;

    /**
     * Waits up to timeoutMs for expectedLength bytes of reply (0 takes the first bytes that
     * come); a shorter reply that comes before the connection closes is given as it is.
     */
    public static Result2<byte[]> sendAndWaitResponse(BaseDeviceInfo deviceInfo, byte[] data, int expectedLength, int timeoutMs) {
        return request(deviceInfo.getIpAddress(), data, expectedLength, timeoutMs);
    }

    private static Result2<byte[]> request(String ip, byte[] data, int expectedLength, int timeoutMs) {
        Result2<byte[]> result = new Result2<>();
        LedCommandRequest request = new LedCommandRequest(ip);
        try {
            if (request.checkReady(PORT, timeoutMs)) {
                result.setData(request.sendAndReceive(data, timeoutMs, expectedLength));
            } else {
                result.setError("Connection failed!");
            }
        } catch (Exception e) {
            result.setError(e.getMessage());
        } finally {
            request.release();
        }
        return result;
    }

    public static Result2<byte[]> requestData(BaseDeviceInfo deviceInfo, byte[] data, int expectedLength) {
        return sendAndWaitResponse(deviceInfo, data, expectedLength, TIMEOUT_MS);
    }

    /**
     * Sends a command that has no reply. The result is true once it was written.
     */
    public static Result2<Boolean> sendCommand(BaseDeviceInfo deviceInfo, byte[] data) {
        Result2<Boolean> result = new Result2<>();
        LedCommandRequest request = new LedCommandRequest(deviceInfo.getIpAddress());
        try {
            if (request.checkReady(PORT, TIMEOUT_MS)) {
                request.sendRaw(data);
                result.setData(true);
            } else {
                result.setError("Connection failed!");
            }
        } finally {
            request.release();
        }
        return result;
    }

    /**
     * The state of the device at ip, from the 14-byte reply to the state query.
     */
    public static Result2<DeviceState> queryDeviceState(String ip, int timeoutMs) {
        Result2<byte[]> reply = request(ip, ProtocolCodec.buildStateQuery(), 14, timeoutMs);
        Result2<DeviceState> result = new Result2<>();
        DeviceState state = reply.getCode() == 0 ? ProtocolCodec.StateDecoder.decode(reply.getData(), false) : null;
        if (state != null) {
            result.setData(state);
        } else {
            result.setError(reply.getCode() == 0 ? "Response empty" : reply.getMessage());
        }
        return result;
    }

    /**
     * The device microphone's setting (see ProtocolCodec.buildStateQuery(boolean, boolean)): 5
     * bytes, or 66 with multiDevice set.
     */
    public static Result2<byte[]> queryState(BaseDeviceInfo deviceInfo, int timeoutMs, boolean remote, boolean multiDevice) {
        return sendAndWaitResponse(deviceInfo, ProtocolCodec.buildStateQuery(remote, multiDevice), multiDevice ? 66 : 5, timeoutMs);
    }

    /**
     * The device's timer list (see ProtocolCodec.buildGetTimersCommand).
     */
    public static Result2<ArrayList<TimerDetailItem>> queryTimers(BaseDeviceInfo deviceInfo) {
        Result2<DeviceDataItem> data = queryDeviceData(deviceInfo, ProtocolCodec.TIMER_REPLY_LENGTH);
        Result2<ArrayList<TimerDetailItem>> result = new Result2<>();
        if (data.getCode() == 0) {
            result.setData(data.getData().timers);
        } else {
            result.setError(data.getMessage());
        }
        return result;
    }

    /**
     * As queryDeviceData, for callers that take a TaskResult.
     */
    public static TaskResult<DeviceDataItem> queryTimerData(BaseDeviceInfo deviceInfo) {
        Result2<DeviceDataItem> data = queryDeviceData(deviceInfo, ProtocolCodec.TIMER_REPLY_LENGTH);
        return new TaskResult<>(data.getCode(), data.getData());
    }

    /**
     * What the device keeps: its timer list, asked for with the timer query. expectedLength is
     * the reply length to wait for; a shorter reply is taken once the wait is over.
     */
    public static Result2<DeviceDataItem> queryDeviceData(BaseDeviceInfo deviceInfo, int expectedLength) {
        Result2<byte[]> reply = requestData(deviceInfo, ProtocolCodec.buildGetTimersCommand(false), expectedLength);
        Result2<DeviceDataItem> result = new Result2<>();
        ArrayList<TimerDetailItem> timers = reply.getCode() == 0 ? ProtocolCodec.StateDecoder.decodeTimers(reply.getData()) : null;
        if (timers != null) {
            DeviceDataItem data = new DeviceDataItem();
            data.timers = timers;
            result.setData(data);
        } else {
            result.setError(reply.getCode() == 0 ? "Response empty" : reply.getMessage());
        }
        return result;
    }

    /**
     * The channels of a multi-channel switch with their power, read from its state (values 1 to
     * 4 carry the channels, 0x23 on); a device that is not a switch counts as one channel.
     */
    public static Result2<ArrayList<DeviceItem>> queryDeviceItems(BaseDeviceInfo deviceInfo) {
        Result2<byte[]> reply = requestData(deviceInfo, ProtocolCodec.buildStateQuery(), 14);
        Result2<ArrayList<DeviceItem>> result = new Result2<>();
        DeviceState state = reply.getCode() == 0 ? ProtocolCodec.StateDecoder.decode(reply.getData(), false) : null;
        if (state == null) {
            result.setError(reply.getCode() == 0 ? "Response empty" : reply.getMessage());
            return result;
        }
        int count = deviceInfo instanceof SwitchDeviceInfo ? ((SwitchDeviceInfo) deviceInfo).getChannelCount() : 1;
        int[] powers = {state.value1, state.value2, state.value3, state.value4};
        ArrayList<DeviceItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DeviceItem item = new DeviceItem();
            item.channel = i + 1;
            item.on = powers[i] == 0x23;
            items.add(item);
        }
        result.setData(items);
        return result;
    }

    /**
     * As requestData, for callers that take a RequestResult.
     */
    public static RequestResult<byte[]> sendAndReceive(BaseDeviceInfo deviceInfo, byte[] data, int expectedLength) {
        Result2<byte[]> reply = requestData(deviceInfo, data, expectedLength);
        RequestResult<byte[]> result = new RequestResult<>();
        if (reply.getCode() == 0) {
            result.setData(reply.getData());
        } else {
            result.setError(reply.getCode(), reply.getMessage());
        }
        return result;
    }
}
