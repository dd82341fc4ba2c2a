/*
 * Routes batches of device commands from Flutter to TCP, BLE, HTTP or MQTT, using each command's
 * own channel if set and otherwise the device's current connection status. send() splits commands
 * into immediate ones, which go straight to sendImmediately, and queued ones, which go into three
 * periodic queues whose callbacks also end in sendImmediately. Device responses go to the shared
 * ResponseListener as channel name, device MAC and raw bytes. The queues start in the constructor,
 * so destroy() is needed to stop them and to detach the MQTT response receiver.
 */
package com.welrerio.wifi.flutter.bean;

import androidx.core.util.Pair;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.COMM.CommandChannelFactory;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.PeriodicQuerySender;
import com.welrerio.wifi.COMM.RxCommandSender;
import com.welrerio.wifi.COMM.RxCommandSender2;
import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.COMM.SyncSender;
import com.welrerio.wifi.COMM.ble.BleDeviceManager;
import com.welrerio.wifi.COMM.ble.RxDeviceChannel;
import com.welrerio.wifi.COMM.ble.WifiDeviceChannel;
import com.welrerio.wifi.COMM.mqtt.lifecycle.UseCaseRegistry;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttControlUseCase;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttDeviceResponse;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.observer.ObservableSubscriber;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DefaultFlutterCommandSender implements FlutterCommandSender {
    /**
     * Queue for commands that send() sends to BLE or TCP. The cast holds because send() only adds
     * FlutterQueueCommandPackage instances, and the null callback means queued commands never
     * report completion.
     */
    PeriodicQuerySender packageBaseQueueManager = new PeriodicQuerySender() {
        @Override
        public void TimeToSendCommandPackageBase(CommandPackage pack) {
            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) pack).getFlutterCommandWraps(), null);

        }
    };
    /**
     * Queue for commands that send() sends to MQTT; it hands each package to sendImmediately like
     * the other two queues.
     */
    PeriodicQuerySender mqttQueueManager = new PeriodicQuerySender() {
        @Override
        public void TimeToSendCommandPackageBase(CommandPackage pack) {
            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) pack).getFlutterCommandWraps(), null);

        }
    };

    /**
     * Queue for commands that send() sends to HTTP.
     */
    PeriodicQuerySender httpQueueManager = new PeriodicQuerySender() {
        @Override
        public void TimeToSendCommandPackageBase(CommandPackage pack) {

            DefaultFlutterCommandSender.this.sendImmediately(((FlutterQueueCommandPackage) pack).getFlutterCommandWraps(), null);

        }
    };

    /**
     * Stays null with the no-argument constructor; each response path checks it for null before
     * use.
     */
    private ResponseListener listener;

    /**
     * All three queues start running at construction, each with its own parameters. destroy()
     * stops all three.
     */
    public DefaultFlutterCommandSender() {
        this.packageBaseQueueManager.StartSendQuery(80, 4);
        this.httpQueueManager.StartSendQuery(800, 2);
        this.mqttQueueManager.StartSendQuery(300, 4);
    }

    /**
     * The queues are already running when the listener is assigned, because this() starts them.
     */
    public DefaultFlutterCommandSender(ResponseListener listener) {
        this();
        this.listener = listener;
    }

    /**
     * Turns every wrap into one SODataCommandItem (MAC plus hex payload) and sends them all in a
     * single batch request, so three wraps become one sendCommandBatch call. An error becomes
     * false, so the merge in sendCommandByHttp does not fail.
     */
    private Observable<Boolean> createHttpNoResponseObserver(List<FlutterCommandWrap> wraps) {
        return Observable.fromIterable(wraps)
                .map(pack -> {
                    SODataCommandItem cmdItem = new SODataCommandItem();
                    cmdItem.macAddress = pack.getDeviceInfo().getMacAddress();
                    cmdItem.hexData = HexUtil.bytesToHex(pack.getData());
                    return cmdItem;
                })
                .toList()
                .toObservable()
                .flatMap(ServerApi::sendCommandBatch)
                .onErrorReturnItem(false);
    }

    /**
     * Emits one item: a list holding one inner request observable per wrap, each pairing the
     * device MAC with the hex response. A failed request becomes Pair(null, null), which the
     * onNext in sendCommandByHttp skips.
     */
    private Observable<List<Observable<Pair<String, String>>>> createHttpResponseObserver(List<FlutterCommandWrap> packs) {
        return Observable.fromIterable(packs)
                .map(pack ->
                        ServerApi.sendHexRequest(pack.getDeviceInfo().getMacAddress(), pack.getData(), pack.getResponseCount())
                                .map(response -> new Pair<>(pack.getDeviceInfo().getMacAddress(), response))
                                .onErrorReturnItem(new Pair<>(null, null))
                )
                .toList()
                .toObservable();
    }

    /**
     * Blocking send-and-wait for SyncSender channels: it waits for the channel with checkReady,
     * sends, and collects responseCount replies. It emits only a non-null response and always
     * completes. The channel is released in doFinally whether or not the lock was taken.
     */
    private void getQueryCommandData(final SyncSender syncSender, final byte[] data, final int responseCount, final int timeout, final String deviceMac) {
        ApiRequest.call(Observable.create(emitter -> {
            boolean lockSuccess = syncSender.checkReady(5577, timeout);
            byte[] response = null;
            if (lockSuccess) {
                try {
                    response = syncSender.sendAndReceive(data, timeout, responseCount);
                } catch (Exception e) {
                    // A failed send leaves response null, so nothing is emitted and only
                    // completion follows.
                    e.printStackTrace();
                }
                if (response != null)
                    emitter.onNext(response);
            }
            emitter.onComplete();
        })).doFinally(syncSender::release)
                .doOnNext(res -> {
                    if (listener != null) {
                        // WifiDeviceChannel is created only by the old-protocol BLE path, so it is
                        // labelled BLE; any other SyncSender here comes from the TCP path.
                        CommunicationChannels channels = (syncSender instanceof WifiDeviceChannel) ? CommunicationChannels.BLE : CommunicationChannels.TCP;
                        listener.onDeviceResponse(channels.name(), deviceMac, (byte[]) res);
                    }
                })
                .subscribe();
    }

    /**
     * Request path for new-protocol BLE devices. It passes fixed arguments to sendCommand no
     * matter what responseCount the wrap carries, ignores errors, and sends each reply to the
     * listener.
     */
    private void getQueryCommandDataStandard(final RxCommandSender2 syncSender, final byte[] data, final String deviceMac) {
        syncSender.sendCommand(1, data, 3000, 1).subscribe(new ObservableSubscriber<byte[]>() {
            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onNext(byte[] bytes) {
                if (listener != null) {
                    // RxDeviceChannel is created only in sendCommandByBLE, so it is labelled BLE.
                    CommunicationChannels channels = (syncSender instanceof RxDeviceChannel) ? CommunicationChannels.BLE : CommunicationChannels.TCP;
                    listener.onDeviceResponse(channels.name(), deviceMac, bytes);
                }
            }
        });
    }

    /**
     * True for an explicit HTTP channel, or for a remote-only device with no channel while MQTT
     * control is off. This is the same test sendImmediately uses to choose HTTP.
     */
    private boolean isUseHttpSend(FlutterCommandWrap wrap) {
        return wrap.getChannel() == CommunicationChannels.HTTP
                || (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly
                && wrap.getChannel() == null && !ConnectionManager.getCurrent().isMqttControlEnable());
    }

    /**
     * Sends MQTT responses for this sender to the Flutter listener. The field is volatile so that
     * a clear from destroy() is seen by filter on whatever thread calls it.
     */
    private static class FlutterMqttDeviceResponseReceiver implements MqttControlUseCase.ResponseCallback {
        private volatile ResponseListener listener;

        public void removeFlutterCallback() {
            this.listener = null;
        }

        public void setFlutterCallback(ResponseListener callback) {
            this.listener = callback;
        }

        @Override
        public boolean filter(MqttDeviceResponse dlc) {
            // Hex decoding and delivery run in a task posted to the app handler, and that task
            // reads the listener again, so a destroy() in between stops delivery.
            App.getHandler().post(() -> {
                byte[] response = HexUtil.hexToBytes(dlc.getHex());
                if (listener != null) {
                    listener.onDeviceResponse(CommunicationChannels.MQTT.name(), dlc.getDeviceMac(), response);
                }
            });

            // Returns true only when no listener is attached at the time of the call.
            return listener == null;

        }

        @Override
        public void onReceiveFinish() {

        }

        @Override
        public void onTimeOut() {

        }

    }

    /**
     * Created lazily on the first MQTT send. Later sends reuse it and push commands instead of
     * registering again.
     */
    private FlutterMqttDeviceResponseReceiver deviceResponseReceiver = null;

    @Override
    public void destroy() {
        if (deviceResponseReceiver != null) {
            deviceResponseReceiver.removeFlutterCallback();
        }
        packageBaseQueueManager.stop();
        mqttQueueManager.stop();
        httpQueueManager.stop();
    }

    /**
     * With no client for the device the command is dropped silently. A positive responseCount uses
     * a request channel with a 5000 ms timeout; otherwise the bytes are sent with no reply
     * expected.
     */
    private void sendCommandByTCP(
            final BaseDeviceInfo deviceInfo,
            byte[] data,
            int responseCount) {

        boolean isNeedResponse = responseCount > 0;
        BaseDeviceClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
        if (client == null) return;

        if (isNeedResponse) {
            final SyncSender tcpChannel = CommandChannelFactory.createChannel(client);
            getQueryCommandData(tcpChannel, data, responseCount, 5000, deviceInfo.getMacAddress());
        } else {
            client.sendData(data);
        }
    }


    /**
     * Chooses between the new protocol (RxDeviceChannel) and the old protocol (WifiDeviceChannel)
     * for requests that need replies.
     */
    private void sendCommandByBLE(
            final BaseDeviceInfo deviceInfo,
            byte[] data,
            int responseCount) {

        boolean isNeedResponse = responseCount > 0;

        if (isNeedResponse) {
            if (deviceInfo.getProtocolInfo().isNewProtocol()) {
                final RxCommandSender2 bleChannel = new RxDeviceChannel(deviceInfo);
                getQueryCommandDataStandard(bleChannel, data, deviceInfo.getMacAddress());
            } else {
                final SyncSender bleChannel = new WifiDeviceChannel(deviceInfo);
                getQueryCommandData(bleChannel, data, responseCount, 5000, deviceInfo.getMacAddress());
            }

        } else {
            if (deviceInfo.getProtocolInfo().isNewProtocol()) {
                // Only the new protocol wraps raw bytes with buildPacket before a send that
                // expects no reply.
                data = RxCommandSender.buildPacket(data);
                BleDeviceManager.sendData(deviceInfo.getMacAddress(), data);
            } else
                BleDeviceManager.sendData(deviceInfo.getMacAddress(), data);
        }
    }

    /**
     * 需要请求服务器转发
     */
    private void sendCommandByHttp(List<FlutterCommandWrap> wraps, List<FlutterCommandWrap> noResponseCommand, SendCommandResult resultCallback) {
        // Runs the request observables together with an optional batch for commands that need no
        // reply, merged into one stream. Each source turns errors into items, so the stream
        // normally completes and onSuccess fires after all requests finish, even ones that failed.
        createHttpResponseObserver(wraps)
                .flatMap(list -> {
                    List<Observable<?>> sourceCommands = new ArrayList<>(list);
                    if (!noResponseCommand.isEmpty()) {
                        sourceCommands.add(createHttpNoResponseObserver(noResponseCommand));
                    }
                    return Observable.merge(sourceCommands);
                })
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        // The Boolean from the no-reply batch reaches here too and is ignored;
                        // only Pairs carry device responses.
                        if (o instanceof Pair) {
                            Pair<String, String> pair = (Pair<String, String>) o;
                            String deviceMac = pair.first;
                            String response = pair.second;
                            if (deviceMac != null && response != null && listener != null) {
                                listener.onDeviceResponse(CommunicationChannels.HTTP.name(), deviceMac, HexUtil.hexToBytes(response));
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        if (resultCallback != null) {
                            resultCallback.onSuccess();
                        }
                    }
                });
    }

    /**
     * Turns the wraps into MqttCommand objects in one list. The first call registers the receiver
     * through sendCommands; every later call only pushes commands to the same use case.
     */
    private void sendCommandByMqtt(List<FlutterCommandWrap> wraps) {
        Observable.fromIterable(wraps)
                .map(pack -> new MqttCommand(pack.getDeviceInfo().getMacAddress(), HexUtil.bytesToHex(pack.getData())))
                .toList()
                .subscribe(list -> {
                    if (deviceResponseReceiver == null) {
                        deviceResponseReceiver = new FlutterMqttDeviceResponseReceiver();
                        deviceResponseReceiver.setFlutterCallback(listener);
                        UseCaseRegistry.getInstance().get(MqttControlUseCase.class).sendCommands(list, deviceResponseReceiver);
                    } else {
                        UseCaseRegistry.getInstance().get(MqttControlUseCase.class).pushCommands(list);
                    }
                });
    }

    /**
     * Sorts commands into four transport lists, then sends them. TCP and BLE go one command at a
     * time, MQTT goes as one batch, and HTTP is split by whether a reply is expected.
     */
    private void sendImmediately(List<FlutterCommandWrap> commandWraps, SendCommandResult resultCallback) {
        List<FlutterCommandWrap> tcpWraps = new ArrayList<>();
        List<FlutterCommandWrap> bleWraps = new ArrayList<>();
        List<FlutterCommandWrap> httpWraps = new ArrayList<>();
        List<FlutterCommandWrap> mqttWraps = new ArrayList<>();
        for (FlutterCommandWrap commandWrap : commandWraps) {
            // A wrap whose hex was missing has null data; it is logged and skipped.
            if (commandWrap.getData() == null) {
                AppLog.log("DefaultFlutterCommandSender", commandWrap.getDeviceInfo().getMacAddress() + "flutter command is null");
                continue;
            }

            CommunicationChannels channels = commandWrap.getChannel();
            // With no channel, routing uses connection status. Any status other than these three
            // drops the command silently.
            if (channels == null) {
                if (commandWrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
                    tcpWraps.add(commandWrap);
                } else if (commandWrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
                    bleWraps.add(commandWrap);
                } else if (commandWrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {//如果是仅远程在线，在未开启mqtt控制模式下使用http发送
                    if (ConnectionManager.getCurrent().isMqttControlEnable()) {
                        mqttWraps.add(commandWrap);
                    } else {
                        httpWraps.add(commandWrap);
                    }
                }
            } else if (channels == CommunicationChannels.BLE) {
                bleWraps.add(commandWrap);
            } else if (channels == CommunicationChannels.TCP) {
                tcpWraps.add(commandWrap);
            } else if (channels == CommunicationChannels.HTTP) {
                httpWraps.add(commandWrap);
            } else if (channels == CommunicationChannels.MQTT) {
                mqttWraps.add(commandWrap);
            }
        }

        for (FlutterCommandWrap commandWrap : tcpWraps) {
            sendCommandByTCP(commandWrap.getDeviceInfo(), commandWrap.getData(), commandWrap.getResponseCount());
        }
        for (FlutterCommandWrap commandWrap : bleWraps) {
            sendCommandByBLE(commandWrap.getDeviceInfo(), commandWrap.getData(), commandWrap.getResponseCount());

        }

        if (!mqttWraps.isEmpty()) {
            sendCommandByMqtt(mqttWraps);
        }

        // For example, one HTTP wrap with responseCount 2 and one with 0 give one request
        // observable plus one batch call, and resultCallback waits for both.
        if (!httpWraps.isEmpty()) {
            List<FlutterCommandWrap> requestResponseWraps = new ArrayList<>();
            List<FlutterCommandWrap> noResponseWraps = new ArrayList<>();
            for (FlutterCommandWrap commandWrap : httpWraps) {
                if (commandWrap.getResponseCount() > 0) {
                    requestResponseWraps.add(commandWrap);
                } else {
                    noResponseWraps.add(commandWrap);
                }
            }
            sendCommandByHttp(requestResponseWraps, noResponseWraps, resultCallback);
        } else if (resultCallback != null) {
            resultCallback.onSuccess();
        }
    }

    @Override
    public void send(List<FlutterCommandWrap> wraps, SendCommandResult resultCallback) {

        List<FlutterCommandWrap> sendImmediatelyCommands = new ArrayList<>();
        List<FlutterCommandWrap> queueCommands = new ArrayList<>();
        for (FlutterCommandWrap wrap : wraps) {
            if (wrap.isImmediately()) {
                sendImmediatelyCommands.add(wrap);
            } else {
                queueCommands.add(wrap);
            }
        }
        // Queued commands are grouped by queue only. Those that go to the BLE/TCP queue, including
        // ones with no channel, are routed again by the device's status at the time the queue
        // fires.
        if (!queueCommands.isEmpty()) {

            List<FlutterCommandWrap> bleAndTcpCommandWrap = new ArrayList<>();
            List<FlutterCommandWrap> mqttCommandWrap = new ArrayList<>();
            List<FlutterCommandWrap> httpCommandWrap = new ArrayList<>();
            for (FlutterCommandWrap wrap : queueCommands) {
                CommunicationChannels channels = wrap.getChannel();
                if (channels == null) {
                    if (wrap.getDeviceInfo().getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                        if (ConnectionManager.getCurrent().isMqttControlEnable()) {
                            mqttCommandWrap.add(wrap);
                        } else {
                            httpCommandWrap.add(wrap);
                        }
                    } else {
                        bleAndTcpCommandWrap.add(wrap);
                    }
                } else if (channels == CommunicationChannels.MQTT) {
                    mqttCommandWrap.add(wrap);
                } else if (channels == CommunicationChannels.HTTP) {
                    httpCommandWrap.add(wrap);
                } else {
                    bleAndTcpCommandWrap.add(wrap);
                }

            }
            // Each queue gets a package even when its list is empty; sendImmediately then has
            // nothing to route.
            packageBaseQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(bleAndTcpCommandWrap));
            httpQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(httpCommandWrap));
            mqttQueueManager.addCommandPackageToQuery(new FlutterQueueCommandPackage(mqttCommandWrap));
        }

        // resultCallback is used only on the immediate path, so a call with only queued commands
        // never gets a callback.
        if (!sendImmediatelyCommands.isEmpty()) {
            sendImmediately(sendImmediatelyCommands, resultCallback);
        }
    }
}
