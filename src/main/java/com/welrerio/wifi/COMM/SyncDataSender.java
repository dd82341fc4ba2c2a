/*
 * Turns the asynchronous framed send into a blocking call. A ResponseWaiter filter is registered
 * with DataDispatcher and the frame is sent. The caller then blocks until a frame with the same
 * MAC address and sequence arrives or the timeout elapses. Only one waiter per sender is kept.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.COMM.ClientHub.DataDispatcher;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SyncDataSender implements SyncSender {
    private FramedDeviceClient device;
    private ResponseWaiter waiter;

    public SyncDataSender(FramedDeviceClient device) {
        this.device = device;
    }

    private void sendAndAwait(byte[] data, SingleEmitter emitter) {
        waiter = new ResponseWaiter(emitter);
        DataDispatcher.getInstance().addFilter(waiter);
        // The filter goes in before sending so a fast reply is caught; until setExpectedCommand
        // runs, the default 259 matches no byte-valued sequence.
        int sendData = device.sendData(data);
        waiter.setExpectedCommand(sendData);
    }

    private void removeWaiter() {
        DataDispatcher.getInstance().removeFilter(waiter);
    }

    @Override
    public byte[] sendWithTimeout(byte[] data, int timeoutMs) throws Exception {
        return sendAndReceive(data, timeoutMs, 0);
    }

    @Override
    public byte[] sendRequest(byte[] data) throws Exception {
        return sendAndReceive(data, 8000, 0);
    }

    @Override
    public byte[] sendAndReceive(final byte[] data, final int i, final int option) {
        if (waiter != null) {
            DataDispatcher.getInstance().removeFilter(waiter);
        }
        // blockingGet holds the calling thread for up to i ms and throws instead of returning on
        // timeout; doFinally removes the waiter either way.
        return (byte[]) Single.create(emitter -> sendAndAwait(data, emitter)).timeout(i, TimeUnit.MILLISECONDS).doFinally(() -> removeWaiter()).blockingGet();
    }

    @Override
    public boolean isDeviceReady(int i) {
        return checkReady(i, 8000);
    }

    @Override
    public void release() {
    }

    private class ResponseWaiter extends DataDispatcher.ResponseFilter {
        private int expectedCommand = 259;
        private SingleEmitter<byte[]> emitter;

        public ResponseWaiter(SingleEmitter<byte[]> emitter1) {
            this.emitter = emitter1;
        }

        @Override
        public boolean onFrameReceived(BaseDeviceInfo baseDeviceInfo, byte[] data, int commandType) {
            boolean matches = this.expectedCommand == commandType && Objects.equals(baseDeviceInfo.getMacAddress(), SyncDataSender.this.device.getDeviceInfo().getMacAddress());
            if (matches && !this.emitter.isDisposed()) {
                this.emitter.onSuccess(data);
            }
            // True is returned on a match even when the emitter is already disposed, so the frame
            // is still reported as handled.
            return matches;
        }


        public void setExpectedCommand(int acTrue) {
            this.expectedCommand = acTrue;
        }
    }

    @Override
    public boolean checkReady(int i, int i2) {
        // Readiness is only whether a device is set and its connected flag is true.
        return device != null && device.connected;
    }
}
