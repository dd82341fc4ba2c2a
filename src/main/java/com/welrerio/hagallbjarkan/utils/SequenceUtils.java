package com.welrerio.hagallbjarkan.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One frame sequence counter per key (a device MAC). The first frame of a key gets 0, the next 1,
 * and after 255 the counter wraps to 0.
 */
public class SequenceUtils<K> {

    private final Map<K, Integer> sequences = new HashMap<>();

    public synchronized byte nextByteSeq(K key) {
        Integer last = sequences.get(key);
        int next = last == null ? 0 : (last + 1) & 0xFF;
        sequences.put(key, next);
        return (byte) next;
    }

    /**
     * The next frame of this key starts again at 0.
     */
    public synchronized void removeByteSeq(K key) {
        sequences.remove(key);
    }

    public synchronized void clear() {
        sequences.clear();
    }
}
