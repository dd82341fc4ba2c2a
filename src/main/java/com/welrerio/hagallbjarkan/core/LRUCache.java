package com.welrerio.hagallbjarkan.core;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most capacity entries; caching one more evicts the least recently cached or fetched
 * entry and hands it to the callback it was cached with. All methods lock this cache; callbacks
 * run outside the lock.
 */
public class LRUCache<K, V> {

    private static class Entry<K, V> {
        final V value;
        final BiConsumer<K, V> onEvict;

        Entry(V value, BiConsumer<K, V> onEvict) {
            this.value = value;
            this.onEvict = onEvict;
        }
    }

    private final int capacity;

    /**
     * Access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<K, Entry<K, V>> entries = new LinkedHashMap<>(16, 0.75f, true);

    public LRUCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * An entry pushed out, the least recently used one or one whose key is cached again with
     * another value, goes to its own eviction callback, after the new entry is in.
     */
    public void cache(K key, V value, BiConsumer<K, V> onEvict) {
        Map<K, Entry<K, V>> evicted = new LinkedHashMap<>();
        synchronized (this) {
            Entry<K, V> replaced = entries.put(key, new Entry<>(value, onEvict));
            if (replaced != null && replaced.value != value) {
                evicted.put(key, replaced);
            }
            if (entries.size() > capacity) {
                K eldest = entries.keySet().iterator().next();
                evicted.put(eldest, entries.remove(eldest));
            }
        }
        for (Map.Entry<K, Entry<K, V>> entry : evicted.entrySet()) {
            if (entry.getValue().onEvict != null) {
                entry.getValue().onEvict.accept(entry.getKey(), entry.getValue().value);
            }
        }
    }

    public synchronized boolean contain(K key) {
        return entries.containsKey(key);
    }

    /**
     * Returns null for an unknown key; a hit counts as a use.
     */
    public synchronized V fetch(K key) {
        Entry<K, V> entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    /**
     * Drops the entry without calling its eviction callback.
     */
    public synchronized void remove(K key) {
        entries.remove(key);
    }

    /**
     * Empties the cache and hands every entry to consumer instead of to its eviction callback.
     */
    public void removeAll(BiConsumer<K, V> consumer) {
        Map<K, Entry<K, V>> removed;
        synchronized (this) {
            removed = new LinkedHashMap<>(entries);
            entries.clear();
        }
        for (Map.Entry<K, Entry<K, V>> entry : removed.entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue().value);
        }
    }
}
