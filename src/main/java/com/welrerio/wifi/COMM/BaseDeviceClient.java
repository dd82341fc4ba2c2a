/*
 * Keeps one TCP link on port 5577 to a device and turns its replies into DeviceState updates for
 * one ConnectionCallback. connect starts a 5 s timer and then connects on a new thread. Once
 * connected it sends a probe from buildProbe. Received bytes go to every DataListener, are
 * gathered until getReplyLength is reached, and are then parsed by parseState. A parsed state
 * cancels the timer, is posted to the main thread and starts a 30 s poll that reprobes the device
 * up to three times before closing the link.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;

import welrerio.wifi.library.net.NetworkBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import welrerio.wifi.library.net.TcpClient;

public abstract class BaseDeviceClient {
    String host = "";
    BaseDeviceInfo deviceInfo;

    boolean connected = false;
    /**
     * Guarded by the class-wide lock on BaseDeviceClient.class, so listener changes on any client
     * contend with deliveries on all clients.
     */
    public Set<DataListener> listeners = new HashSet<>();
    TcpClient connection;
    /**
     * Runs on the main looper, so each callback reaches the app on the UI thread whichever thread
     * posted it; what 0 carries a DeviceState, 1 is delivered as onTimeout and 3 as
     * onDisconnected.
     */
    private Handler eventHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    DeviceState state = (DeviceState) msg.obj;
                    if(callback!= null) callback.onStateChanged(BaseDeviceClient.this, state);
                    break;
                case 1:
                    if(callback != null) callback.onTimeout(BaseDeviceClient.this);
                    break;
                case 3:
                    if(callback != null) callback.onDisconnected(BaseDeviceClient.this);
            }
        }
    };
    ConnectionCallback callback;
    Timer timeoutTimer;
    Timer queryTimer;
    Object sendLock = new Object();
    /**
     * Set by onDataReceived and read by probeDevice after each wait to decide whether to send
     * another probe.
     */
    boolean responded = false;
    int idleCount = 0;
    /**
     * When true, probeDevice gives up silently after three unanswered probes instead of closing
     * the link.
     */
    public boolean cancelled = false;

    public BaseDeviceClient(String host, BaseDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.host = host;
    }

    private void pollDevice() {
        probeDevice();
    }

    /**
     * Posts what 1, so the callback receives onTimeout; both the connect timer and status code 2
     * end here.
     */
    private synchronized void notifyDisconnected() {
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        closeConnection();
        // 用handler来通知回调消息，避免多线程问题
        Message msg = eventHandler.obtainMessage(1);
        eventHandler.sendMessage(msg);
    }

    /**
     * Reached when three probes go unanswered; posts what 3, delivered as onDisconnected.
     */
    private synchronized void notifyConnectFailed() {

        closeConnection();
        Message msg = eventHandler.obtainMessage(3);
        eventHandler.sendMessage(msg);
    }


    // 公开方法
    public void connect() {

        // Daemon timer: if no state is parsed within 5000 ms, the link is closed and onTimeout is
        // posted; a parsed state or status code 1 cancels it first.
        timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                notifyDisconnected();

            }
        }, 5000);
        this.connection = new TcpClient(host, 5577) {

            ArrayList<Byte> buffer;
            @Override
            public void onStatusChanged(int code) {
                switch (code){
                    // Status 1 closes the link and posts what 3 (onDisconnected) directly, without
                    // going through notifyConnectFailed.
                    case 1:
                        connected = false;
                        if(timeoutTimer != null){
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        closeConnection();
                        Message msg1 = eventHandler.obtainMessage(3);
                        eventHandler.sendMessage(msg1);
                        break;
                    case 2:
                        connected = false;
                        notifyDisconnected();
                        break;
                    // Status 3 marks the link up and sends one probe at once; its reply drives the
                    // first state update.
                    case 3:
                        connected = true;
                        sendPoll();
                }

            }

            @Override
            public void onDataReceived(byte[] dataBuffer, int dataLength) {
                // Listeners get every raw chunk before any buffering, even chunks that never parse
                // into a state.
                synchronized (BaseDeviceClient.class) {
                    for (DataListener listener : listeners) {
                        listener.onBytes(dataBuffer, dataLength);
                    }
                }

                AppLog.log("LEDControllerClient onReceived:" + dataLength);
                AppLog.log("LEDControllerClient onReceived: ip: " + host + HexUtil.bytesToHex(dataBuffer));

                // Any incoming data counts as an answer for probeDevice's retry loop.
                responded = true;
                idleCount = 0;
                if(buffer == null) buffer = new ArrayList<>();
                for(int i=0; i< dataLength;i++) buffer.add(Byte.valueOf(dataBuffer[i]));

                // Waits for more chunks until at least getReplyLength bytes are buffered; with a
                // reply length of 10, chunks of 4 and 7 bytes are parsed together as 11 bytes.
                if(buffer == null || buffer.size() < getReplyLength()) return;
                int size = buffer.size();
                byte[] data = new byte[size];
                for(int i=0; i<size; i++){
                    byte b = buffer.get(i).byteValue();
                    data[i] = b;
                }

                // 这些数据大于指定长，解出状态
                DeviceState state = parseState(data);
                if(state != null){

                    if(timeoutTimer != null){
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    Message msg = eventHandler.obtainMessage(0);
                    msg.obj = state;
                    eventHandler.sendMessage(msg);

                    // 自动开启定期轮询
                    startPolling();
                }

                // The buffer is dropped after every parse attempt, whether or not parseState
                // returned a state, so leftover bytes are not carried into the next chunk.
                buffer = null;

            }
        };

        // On Android 6.0 and later the socket is bound through NetworkBinder before connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkBinder.getInstance().bindSocket(connection.getSocket());
        }

        // 用新线程连接
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connection.connect();
            }
        });
        // connection.connect runs on this thread, so connect returns at once and the outcome
        // arrives through onStatusChanged.
        connectThread.start();

    }
    public void sendPoll(){
        byte[] toSend = buildProbe();
        connection.send(toSend);
    }

    // 停止定时器并关闭连接
    public void closeConnection() {

        // Requires connect to have run first, because connection is created there.
        stopPolling();
        connection.close();

    }

    // 开始定时轮询
// 先关闭现有定时器
    public synchronized void startPolling() {

        // Cancelling any earlier timer keeps a single poll running; the first tick comes after 30
        // s and then every 30 s, probing while connected and otherwise cancelling itself.
        stopPolling();
        queryTimer = new Timer();
        queryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // pollDevice blocks this timer thread for up to 6 s: three probes with a 2 s wait
                // each.
                if(connected)
                    pollDevice();
                else
                    stopPolling();
            }
        }, 30000, 30000);

    }

    public void addListener(DataListener listener) {
        synchronized (BaseDeviceClient.class) {
            listeners.add(listener);
        }
    }

    // 发送探测包, 锁定发送线程保证一次只有一个数据发送
    public void probeDevice(){

        // Holding sendLock lets only one probe sequence run at a time.
        synchronized (sendLock) {
            responded = false;
            // 最多探测3回, 每回等两秒如果device无回应则释放
            for(int i=0; i< 3; i++){
                byte[] toSend = buildProbe();
                connection.sendDirect(toSend);

                // Waits up to 2000 ms per round; an interrupt is swallowed and just ends that
                // round early.
                try { sendLock.wait(2000);  } catch (InterruptedException e) {   }
                if(responded) break;
            }
            // 三次无回复，释放连接
            if(!responded && !cancelled) {
                // Unless cancelled is set, three unanswered rounds close the link and report
                // onDisconnected.
                notifyConnectFailed();
            }

        }
    }

    public BaseDeviceInfo getDeviceInfo() {
    	return this.deviceInfo;
	}

    public TcpClient getConnection() {
        return connection;
    }

    protected abstract byte[] buildProbe();

    public boolean isConnected() {
        return connected;
    }

    public ConnectionCallback getCallback() {
        return callback;
    }

    protected abstract int getReplyLength();

    protected abstract DeviceState parseState(byte[] data);

    public String getHost() {
        return host;
    }

    public boolean removeListener(DataListener listener) {
        synchronized (BaseDeviceClient.class) {
            return listeners.remove(listener);
        }
    }

    /**
     * Sends only while connected and always returns 0; data given while disconnected is dropped.
     */
    public int sendData(byte[] data) {
        if(connected)connection.send(data);
        return 0;
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public void setDeviceInfo(BaseDeviceInfo baseDeviceInfo) {
        this.deviceInfo = baseDeviceInfo;
    }

    public synchronized void stopPolling() {
        if(queryTimer != null) {
            queryTimer.cancel();
            queryTimer = null;
        }
    }

    public interface DataListener {
        void onBytes(byte[] dataBuffer, int dataLength);
    }

    /**
     * The base class calls only the first three methods, through eventHandler; FramedDeviceClient
     * calls the last two.
     */
    public interface ConnectionCallback {
        void onStateChanged(BaseDeviceClient target, DeviceState state);
        void onTimeout(BaseDeviceClient target);
        void onDisconnected(BaseDeviceClient target);
        // 接收到数据消息的回调
        void onDataReceived(BaseDeviceClient target, byte[] data, int dataLength);

        void onStateRefreshed(BaseDeviceClient target, DeviceState state);
    }

}
