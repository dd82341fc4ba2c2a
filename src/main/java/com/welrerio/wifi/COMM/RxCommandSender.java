/*
 * Sends one command and yields its reply as an Observable, by one of two routes. For a
 * FramedDeviceClient it registers a DataDispatcher filter keyed on MAC address and the sequence
 * that sendData returns, and relies on RxJava timeout and retry. For other clients it builds its
 * own frame (a 10-byte header, payload and checksum), parks a BlockingResult under a
 * command-and-sequence key, and waits on an io thread. Both routes deliver on the Android main
 * thread.
 */
package com.welrerio.wifi.COMM;

import android.util.Log;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.COMM.ClientHub.DataDispatcher;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

@Deprecated
public class RxCommandSender implements RxCommandSender2 {
    private static final String logTag = "com.welrerio.wifi.COMM.s0";
    /**
     * Separate from FramedDeviceClient's counter; used only for frames this class builds itself.
     */
    private static byte sequence = 0;
    int pendingSeq;
    private Map<RequestKey, BlockingResult<byte[]>> pendingRequests = new HashMap<>();
    private BaseDeviceClient client;
    /**
     * Only one filter per sender is live at a time; starting a new send removes the previous one.
     */
    DataDispatcher.ResponseFilter responseFilter;

    /**
     * Header layout: four fixed bytes, command high and low, a constant 1, the sequence, then
     * payload length high and low.
     */
    private static byte[] buildHeader(int command, byte seq, int contentLength) {
        int packetHeader = 0xB0;
        byte[] header = new byte[] {
            (byte)packetHeader, (byte)0xB1, (byte)0xB2, (byte)0xB3,
            (byte)((command & 0xFF00) >> 8),
            (byte)(command & 0x00FF),
            (byte)1, seq,
            (byte)((contentLength & 0xFF00) >> 8),
            (byte)(contentLength & 0x00FF)
        };
        return header;
    }

    public static byte[] buildPacket(byte[] data) {
        byte[] header = buildHeader(1, nextSequence(), data.length);
        return concatWithChecksum(header, data);
    }

    private static byte[] concatWithChecksum(byte[] header, byte[] data) {
        byte[] result = new byte[header.length + data.length + 1];
        System.arraycopy(header, 0, result, 0, header.length);
        System.arraycopy(data, 0, result, header.length, data.length);
        // The checksum covers every byte before it; header B0 B1 B2 B3 00 01 01 00 00 01 with
        // payload 05 sums to 718, giving 0xCE.
        result[result.length - 1] = checksum(result, result.length - 1);
        return result;
    }

    private static byte checksum(byte[] data, int i) {
        int total = 0;
        // Bytes are summed as signed values, but masking with 0xFF gives the same result as an
        // unsigned sum modulo 256.
        for (int j = 0; j < i; j++) total += data[j];
        return (byte)(total & 0xFF);
    }

    private void sendWithRetries(int command, byte[] data, int retries, int timeout, ObservableEmitter emitter) {
        byte seq = nextSequence();
        byte[] header = buildHeader(command, seq, data.length);
        byte[] fullData = concatWithChecksum(header, data);
        // The same sequence is kept for every attempt, so a late reply to an earlier attempt still
        // matches the key.
        RequestKey requestKey = new RequestKey(command, seq);

        BlockingResult<byte[]> result = null;
        // Here retries is the total number of attempts: 3 means up to three sends, each waiting
        // timeout ms.
        for (int i = 0; i < retries; i++) {
            try {
                Log.i(logTag, " transportBytes " + HexUtil.bytesToHex(fullData));
                // Removing first lets the key be registered again, since registerPending rejects a
                // key that is already present.
                unregisterPending(requestKey);
                result = registerPending(requestKey);
                client.sendData(fullData);
                result.getWithTimeout(timeout);

                break;
            } catch (Throwable error) {
                Log.e(logTag, String.valueOf(error.getMessage()));
            }
        }

        try {
            // result stays null when retries is 0 or less or every registration failed; after a
            // timed-out last attempt, get rethrows the stored time-out error.
            if (result == null) {
                throw new RuntimeException("subscribe exception.");
            } else {
                emitter.onNext((byte[])result.get());
            }
        } catch (Throwable error) {
            Log.e(logTag, String.valueOf(error.getMessage()));
            emitter.onError(error);
        } finally {
            unregisterPending(requestKey);
            emitter.onComplete();
        }
    }

    private void subscribeAndSend(byte[] data, ObservableEmitter emitter) {
        if (responseFilter != null) {
            DataDispatcher.getInstance().removeFilter(responseFilter);
        }
        responseFilter = new DataDispatcher.ResponseFilter() {
            @Override
            public boolean onFrameReceived(BaseDeviceInfo baseDeviceInfo, byte[] bArr, int i) {
                if (Objects.equals(baseDeviceInfo.getMacAddress(),
                        RxCommandSender.this.client.getDeviceInfo().getMacAddress()) && i == RxCommandSender.this.pendingSeq) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(bArr);
                        emitter.onComplete();
                    }
                    return true;
                }
                return false;
            }
        };

        DataDispatcher.getInstance().addFilter(responseFilter);
        // The filter is registered before sending so a quick reply is not missed; pendingSeq takes
        // the new sequence only once sendData returns.
        pendingSeq = ((FramedDeviceClient)RxCommandSender.this.client).sendData(data);
    }

    private static byte nextSequence() {
        synchronized (RxCommandSender.class) {
            return sequence++;
        }
    }

    private Observable<byte[]> sendRx(int cmdType, byte[] data, int timeout, int retries) {
        RxCommandSender self = this;
        // Each subscription, retries included, calls subscribeAndSend anew with a fresh sequence;
        // retry(n) allows n resubscriptions, so retries 2 with timeout 3000 means up to three
        // sends of 3 s each.
        return Observable.create((ObservableEmitter<byte[]> emitter) -> self.subscribeAndSend(data, emitter))
                .timeout(timeout, TimeUnit.MILLISECONDS).retry(retries).doFinally(() -> self.clearResponseFilter())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void clearResponseFilter() {
        DataDispatcher.getInstance().removeFilter(responseFilter);
        responseFilter = null;
        // 259 lies outside the range of any byte value, so no sign-extended sequence can match
        // until a new send sets pendingSeq.
        pendingSeq = 259;
    }

    private BlockingResult<byte[]> registerPending(RequestKey requestKey) {
        BlockingResult<byte[]> result;
        synchronized (this) {
            if (pendingRequests.get(requestKey) != null) {
                throw new RuntimeException("subscribe exception.");
            }

            result = new BlockingResult<>();
            pendingRequests.put(requestKey, result);
        }
        return result;

    }


    private void unregisterPending(RequestKey requestKey) {
        synchronized (this) {
            if (requestKey != null) {
                pendingRequests.remove(requestKey);
            }
        }
    }

    @Override
    public Observable scheduleSend(ObservableOnSubscribe source) {
        return RxSchedulers.subscribeAsync(this, source);
    }

    @Override
    public Observable<byte[]> sendCommand(int command, byte[] data, int timeout, int retries) {
        if (client instanceof FramedDeviceClient) {
            return sendRx(command, data, timeout, retries);
        }

        return scheduleSend(emitter -> RxCommandSender.this.sendWithRetries(command, data, retries, timeout, emitter));
    }

    /**
     * Two keys are equal when both command id and sequence match, so there is one map slot per
     * in-flight request.
     */
    public static class RequestKey {
        private final int cmdId;
        private final byte seq;

        public RequestKey(int cmdId, byte seq) {
            this.cmdId = cmdId;
            this.seq = seq;
        }

        @Override
        public boolean equals(Object obj) {
            boolean z = true;
            if (this == obj) {
                return true;
            }
            if (obj == null || RequestKey.class != obj.getClass()) {
                return false;
            }
            RequestKey requestKey = (RequestKey) obj;
            if (this.cmdId != requestKey.cmdId || this.seq != requestKey.seq) {
                z = false;
            }
            return z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Integer.valueOf(this.cmdId), Byte.valueOf(this.seq));
        }
    }

    public static class BlockingResult<T> {
        private T value;
        private Throwable error;

        private boolean done = false;

        public T get() {
            return getWithTimeout(-1);
        }

        public T getWithTimeout(int timeout) {
            synchronized (this) {
                try {
                    // A timeout of -1 waits with no limit; a timeout of 0 does too, because
                    // Object.wait(0) has no limit.
                    if (!done) {
                        if (timeout == -1) {
                            this.wait();
                        } else {
                            this.wait(timeout);
                        }
                    }
                    // Still not done after waiting means a timeout: the result is marked done with
                    // a stored error, so later calls throw the same error at once.
                    if (!done) {
                        done = true;  // Timeout
                        this.error = new RuntimeException("time out");
                        throw RxCommandSender.BlockingResult.sneakyThrow(this.error);
                    }
                    if (error != null)
                        throw RxCommandSender.BlockingResult.sneakyThrow(error);

                    return value;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before rethrowing the InterruptedException
                    // unchecked.
                    Thread.currentThread().interrupt();
                    throw RxCommandSender.BlockingResult.sneakyThrow(e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
            throw (T) e;
        }
    }
}
