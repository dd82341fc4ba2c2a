/*
 * Sends a command to a device and blocks until the reply arrives. sendAndReceive arms
 * expectedLength, writes to the TCP connection and waits on lock. onBytes collects incoming chunks
 * and notifies once enough have arrived. The connection either comes from a BaseDeviceClient,
 * which then feeds onBytes as a registered listener, or checkReady opens one to the host. For a
 * FramedDeviceClient every request goes through SyncDataSender instead. release closes only a
 * connection this object opened and unregisters the listener.
 */
package com.welrerio.wifi.COMM;

import android.os.Build;

import common.lib.utils.LogUtil;
import common.utils.hex.HexUtil;
import welrerio.wifi.library.net.NetworkBinder;

import java.util.ArrayList;

import welrerio.wifi.library.net.TcpClient;

public class LedCommandRequest implements SyncSender, BaseDeviceClient.DataListener {

    /**
     * Static, so connecting and request exchanges are serialized across all instances.
     */
    static Object connectLock = new Object();
    /**
     * Guards receivedBytes and expectedLength; the sender waits on it and onBytes notifies it.
     */
    private final Object lock = new Object();
    // Set for framed clients; requests then go through it instead of the raw connection.
    private SyncDataSender udpChannel;
    // The client this request is bound to, or null when created from a host only.
    private BaseDeviceClient channel;
    String host;
    TcpClient connection;
    boolean connected;
    /**
     * -1 means no request is pending and incoming bytes are dropped. 0 means the first chunk
     * completes the reply. n > 0 means a reply completes once at least n bytes have arrived.
     */
    int expectedLength = -1;
    /**
     * Bytes gathered for the pending request; null until the first chunk arrives.
     */
    ArrayList<Byte> receivedBytes;

    public LedCommandRequest(String host) {
        this.host = host;
    }

    public LedCommandRequest(String host, BaseDeviceClient channel) {
        this.host = host;
        this.channel = channel;
        this.setConnection(channel.getConnection());
        channel.addListener(this);
        if (channel instanceof FramedDeviceClient) {
            this.udpChannel = new SyncDataSender((FramedDeviceClient) channel);
        }
    }

    /**
     * Collects received bytes for the pending request and wakes the waiting sender
     * once enough have arrived.
     */
    @Override
    public void onBytes(byte[] buffer, int bytes) {
        LogUtil.log("LEDCommandRequest onReceived:" + bytes);
        LogUtil.log("Result received:" + HexUtil.bytesToHex(buffer));

        // This check runs outside the lock, so a chunk arriving before sendAndReceive arms
        // expectedLength is discarded.
        if (this.expectedLength == -1) {
            LogUtil.log("update skip");
            return; //no request. skip
        }
        synchronized (this.lock) {
            if (this.receivedBytes == null) {
                this.receivedBytes = new ArrayList<>();
            }

            // Only the first bytes entries of buffer are valid and copied.
            for (int index = 0; index < bytes; ++index) {
                this.receivedBytes.add(Byte.valueOf(buffer[index]));
            }
            // Because receivedBytes is non-null here, this returns only when expectedLength > 0
            // and fewer bytes have arrived. Example: expected 4 bytes arriving in chunks of 3 and
            // 2 returns after the first chunk and completes after the second, and all 5 bytes are
            // returned.
            if ((this.receivedBytes == null || this.expectedLength != 0) && (this.receivedBytes == null || this.receivedBytes.size() < this.expectedLength)) {
                return;
            }
            // Resetting to -1 makes chunks that arrive before the sender wakes be dropped.
            this.expectedLength = -1;
            this.lock.notify();
            LogUtil.log("update notify");
        }
    }

    //connect
    @Override
    public boolean isDeviceReady(int timeOutMs) {
        // Fixed TCP port 5577.
        return this.checkReady(5577, timeOutMs);
    }

    //send and receive;
    @Override
    public byte[] sendAndReceive(byte[] command, int timeoutMs, int expectedLength) throws Exception {
        // Framed clients bypass the TCP path and its locks.
        if (udpChannel != null) {
            return udpChannel.sendAndReceive(command, timeoutMs, expectedLength);
        }
        // connectLock is held for the whole exchange, so no other instance can connect or send
        // until this reply or timeout.
        synchronized (connectLock) {
            synchronized (this.lock) {
                // Clearing old bytes before the send keeps a stale reply from being returned, and
                // setting expectedLength lets onBytes start collecting.
                this.receivedBytes = null;
                this.expectedLength = expectedLength;
                this.connection.send(command);
                LogUtil.log("---------wait lock:" + command);
                // wait releases lock so onBytes can enter. It returns on notify or timeout.
                // Timeout only counts when no byte at all arrived, so a partial reply is returned
                // as it is: with 4 expected and 2 received, a 2-byte array comes back.
                this.lock.wait((long) timeoutMs);
                if (this.receivedBytes == null) {
                    this.expectedLength = -1;
                    throw new Exception("request time out:" + command + "!");
                } else {
                    byte[] buf = new byte[this.receivedBytes.size()];

                    for (int index = 0; index < this.receivedBytes.size(); ++index) {
                        buf[index] = this.receivedBytes.get(index).byteValue();
                    }

                    this.receivedBytes = null;
                    this.expectedLength = -1;
                    return buf;
                }
            }
        }
    }

    @Override
    public byte[] sendWithTimeout(byte[] command, int expectedLength) throws Exception {
        // Default timeout of 5 s.
        return this.sendAndReceive(command, 5 * 1000, expectedLength);
    }

    @Override
    public byte[] sendRequest(byte[] command) throws Exception {
        // expectedLength 0, so the first received chunk is the whole reply.
        return this.sendAndReceive(command, 5 * 1000, 0);
    }

    //close connection
    @Override
    public synchronized void release() {
        if (this.connection != null) {
            // The client's own connection stays open; only a connection opened here is closed.
            if (channel == null || channel.getConnection() != this.connection) {
                LogUtil.log("-------------close connect");
                this.connection.close();
                this.connection = null;
            }
        }
        // Nulls the field and unregisters from the client even when the connection was left open.
        clearConnection();
    }

    @Override
    public boolean checkReady(int port, int timeoutMs) {
        // A connected client counts as ready at once; port and timeout are not used in that case.
        if (channel != null && channel.isConnected()) {
            return true;
        }

        // Open a new connection to the host and wait for it to connect.
        LogUtil.log("-------------connect");
        synchronized (connectLock) {
            // This connection's status and data callbacks feed lock and onBytes exactly as a
            // client's would.
            this.connection = new TcpClient(this.host, port) {
                @Override
                public void onStatusChanged(int status) {
                    // When status 2 is reported and some bytes have been collected, the waiting
                    // sender is woken and returns what has arrived.
                    if (status == 2) {
                        synchronized (LedCommandRequest.this.lock) {
                            if (LedCommandRequest.this.receivedBytes != null) {
                                LedCommandRequest.this.lock.notify();
                            }

                        }
                    }
                }

                @Override
                public void onDataReceived(byte[] buffer, int bytes) {
                    LedCommandRequest.this.onBytes(buffer, bytes);
                }
            };
            if (Build.VERSION.SDK_INT >= 23) {
                NetworkBinder.getInstance().bindSocket(this.connection.getSocket());
            }
            // The result of connect() is kept in connected and returned.
            this.connected = this.connection.connect();
            return this.connected;
        }
    }

    // Drops any pending reply and writes the data without waiting for a response.
    public void sendAsync(byte[] data) {
        // Takes no lock; resetting expectedLength to -1 makes onBytes drop whatever reply comes
        // back.
        this.receivedBytes = null;
        this.expectedLength = -1;
        this.connection.send(data);
    }

    // Drops any pending reply and sends the data without waiting for a response.
    public void sendRaw(byte[] data) {
        this.receivedBytes = null;
        this.expectedLength = -1;
        this.connection.send(data);
    }

    public void clearConnection() {
        // Does not close the connection; release closes one this object opened before calling
        // here.
        connection = null;
        if (channel != null) {
            channel.removeListener(this);
        }
    }

    public BaseDeviceClient getChannel() {
        return this.channel;
    }

    public void setConnection(TcpClient connection) {
        this.connection = connection;
    }

    public byte[] sendRequestWithTimeout(byte[] command, int timeoutMs) throws Exception {
        // expectedLength 0 with the caller's timeout, so the first chunk is the reply.
        return this.sendAndReceive(command, timeoutMs, 0);
    }
}
