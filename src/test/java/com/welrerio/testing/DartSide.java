package com.welrerio.testing;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Dart side of pigeon channels: calls host APIs and records what the host pushes.
 */
public class DartSide {
    private final BinaryMessenger messenger;
    private final Map<String, List<Object>> pushed = new ConcurrentHashMap<>();

    public DartSide(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    /** Sends a call as Dart does and returns the decoded reply map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String channel, Object message) {
        Object[] reply = new Object[1];
        new BasicMessageChannel<>(messenger, channel, new StandardMessageCodec()).send(message, r -> reply[0] = r);
        return (Map<String, Object>) reply[0];
    }

    /** Sends a call whose reply may come later: the decoded reply map lands in the holder. */
    @SuppressWarnings("unchecked")
    public AtomicReference<Map<String, Object>> send(String channel, Object message) {
        AtomicReference<Map<String, Object>> reply = new AtomicReference<>();
        new BasicMessageChannel<>(messenger, channel, new StandardMessageCodec()).send(message, r -> reply.set((Map<String, Object>) r));
        return reply;
    }

    /** Starts recording the messages pushed on a channel; the list fills as they arrive. */
    public List<Object> listen(String channel) {
        List<Object> messages = pushed.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
        new BasicMessageChannel<>(messenger, channel, new StandardMessageCodec()).setMessageHandler((message, reply) -> {
            messages.add(message);
            reply.reply(null);
        });
        return messages;
    }
}
