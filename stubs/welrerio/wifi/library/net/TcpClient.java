// Stand-in for the maker's Wi-Fi library (not served): a TCP connection to a module, over java.net.
package welrerio.wifi.library.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * One connection to host:port. Once connected a reader thread hands every chunk received to
 * onDataReceived; status changes go to onStatusChanged, on the thread that saw them (the caller of
 * connect for STATUS_CONNECTED). Both do nothing unless overridden.
 * <p>
 * Status codes: STATUS_CLOSED when the device closes the connection, STATUS_FAILED when it cannot
 * be reached or the connection breaks, STATUS_CONNECTED once connected. Nothing is reported after
 * close().
 */
public class TcpClient {
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CONNECTED = 3;

    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int REPLY_TIMEOUT_MS = 5000;

    private final String host;
    private int port;
    private final Socket socket = new Socket();
    private volatile OutputStream output;
    private volatile boolean closed = false;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TcpClient writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set while sendAndReceive waits for its reply.
     */
    private volatile BlockingQueue<byte[]> pendingReply;

    /**
     * The port is given later to connect(int).
     */
    public TcpClient(String host) {
        this(host, 0);
    }

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The socket, not yet connected, so that it can be bound to a network first.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Connects on the calling thread, waiting up to 5 s, and starts the reader. Returns whether it
     * connected.
     */
    public boolean connect() {
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            output = socket.getOutputStream();
        } catch (IOException e) {
            fail();
            return false;
        }
        Thread reader = new Thread(this::readLoop, "TcpClient " + host);
        reader.setDaemon(true);
        reader.start();
        if (!closed) {
            onStatusChanged(STATUS_CONNECTED);
        }
        return true;
    }

    public boolean connect(int port) {
        this.port = port;
        return connect();
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            InputStream input = socket.getInputStream();
            int count;
            while ((count = input.read(buffer)) != -1) {
                byte[] chunk = Arrays.copyOf(buffer, count);
                BlockingQueue<byte[]> waiting = pendingReply;
                if (waiting != null) {
                    waiting.offer(chunk);
                }
                onDataReceived(chunk, count);
            }
            if (!closed) {
                close();
                onStatusChanged(STATUS_CLOSED);
            }
        } catch (IOException e) {
            fail();
        }
    }

    private void fail() {
        if (!closed) {
            close();
            onStatusChanged(STATUS_FAILED);
        }
    }

    /**
     * Queues the bytes for the writer thread, so it may be called from any thread. Dropped when
     * not connected.
     */
    public void send(byte[] data) {
        if (output == null || closed) {
            return;
        }
        writer.execute(() -> {
            try {
                write(data);
            } catch (IOException e) {
                fail();
            }
        });
    }

    /**
     * Writes the bytes on the calling thread. Dropped when not connected.
     */
    public void sendDirect(byte[] data) {
        if (output == null || closed) {
            return;
        }
        try {
            write(data);
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * Writes on the calling thread and waits up to 5 s for the next chunk received, which it
     * returns.
     */
    public byte[] sendAndReceive(byte[] data) throws IOException {
        if (output == null || closed) {
            throw new IOException("not connected to " + host + ":" + port);
        }
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);
        pendingReply = queue;
        try {
            write(data);
            byte[] reply = queue.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (reply == null) {
                throw new IOException("no reply from " + host + ":" + port);
            }
            return reply;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            pendingReply = null;
        }
    }

    private void write(byte[] data) throws IOException {
        synchronized (socket) {
            output.write(data);
            output.flush();
        }
    }

    /**
     * Closes the connection once the bytes already queued by send are written. No status is
     * reported for it.
     */
    public void close() {
        closed = true;
        try {
            writer.execute(this::closeSocket);
            writer.shutdown();
        } catch (RejectedExecutionException e) {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void onStatusChanged(int status) {
    }

    public void onDataReceived(byte[] data, int length) {
    }
}
