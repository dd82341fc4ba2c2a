package com.welrerio.testing;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Debian's MQTT broker mosquitto (.ci/run installs it), started for a test on 127.0.0.1 at a free
 * port from a config file in a temp directory, and stopped after it. A missing broker fails the
 * test. peer() is a client on it that plays the other side; log() is what the broker saw.
 */
public class Mosquitto extends ExternalResource {
    public int port;
    private Path dir;
    private Process process;

    @Override
    protected void before() throws Exception {
        dir = Files.createTempDirectory("mosquitto");
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Files.writeString(dir.resolve("mosquitto.conf"), "listener " + port + " 127.0.0.1\nallow_anonymous true\nlog_type all\n");
        start();
    }

    @Override
    protected void after() {
        stop();
        dir.resolve("mosquitto.conf").toFile().delete();
        dir.resolve("log").toFile().delete();
        dir.toFile().delete();
    }

    public void start() throws Exception {
        String bin = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        process = new ProcessBuilder(bin, "-c", dir.resolve("mosquitto.conf").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("log").toFile())).start();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new AssertionError("mosquitto did not start: " + log());
                }
            }
        }
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What the broker logged so far: each client's connect with its name and keep-alive, its
     * subscribes, unsubscribes and disconnect.
     */
    public String log() {
        try {
            return Files.readString(dir.resolve("log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    /**
     * A client subscribed to topic; each message arrives in the queue as "topic payload".
     */
    public MqttClient peer(String topic, BlockingQueue<String> received) throws Exception {
        MqttClient peer = new MqttClient("tcp://" + address(), UUID.randomUUID().toString(), new MemoryPersistence());
        peer.connect();
        peer.subscribe(topic, 1, (t, message) -> received.add(t + " " + new String(message.getPayload(), "UTF-8")));
        return peer;
    }
}
