package com.welrerio.hagallbjarkan.handler;

import android.os.SystemClock;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values by key, each with the time it was last put or refreshed. A value whose time is older than
 * the lifetime has expired: it stays and can still be fetched, but forEach now visits it. All
 * methods lock this object; the callbacks of forEach and forEachAll run outside the lock.
 */
public class TimeCapsuleUtils<K, V> {

    public static class ObjectCapsule<V> {

        private final V obj;

        private volatile long time;

        ObjectCapsule(V obj) {
            this.obj = obj;
            this.time = SystemClock.elapsedRealtime();
        }

        public V getObj() {
            return obj;
        }
    }

    private final long lifetime;

    private final Map<K, ObjectCapsule<V>> capsules = new LinkedHashMap<>();

    public TimeCapsuleUtils(long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Stores consumer.get() for a new key, or lets consumer.accept update the held value; either
     * way the time restarts. Returns the value now held.
     */
    public synchronized V putAndUpdate(K key, CapsuleConsumer<V> consumer) {
        ObjectCapsule<V> capsule = capsules.get(key);
        if (capsule == null) {
            capsule = new ObjectCapsule<>(consumer.get());
            capsules.put(key, capsule);
        } else {
            consumer.accept(capsule.obj);
            capsule.time = SystemClock.elapsedRealtime();
        }
        return capsule.obj;
    }

    public synchronized V fetch(K key) {
        ObjectCapsule<V> capsule = capsules.get(key);
        return capsule == null ? null : capsule.obj;
    }

    /**
     * Restarts the time of the key, if held.
     */
    public synchronized void refresh(K key) {
        ObjectCapsule<V> capsule = capsules.get(key);
        if (capsule != null) {
            capsule.time = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void remove(K key) {
        capsules.remove(key);
    }

    public synchronized void clear() {
        capsules.clear();
    }

    /**
     * Visits the expired values only.
     */
    public void forEach(BiConsumer<K, ObjectCapsule<V>> consumer) {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<K, ObjectCapsule<V>> entry : snapshot()) {
            if (now - entry.getValue().time > lifetime) {
                consumer.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    public void forEachAll(BiConsumer<K, ObjectCapsule<V>> consumer) {
        for (Map.Entry<K, ObjectCapsule<V>> entry : snapshot()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Set<Map.Entry<K, ObjectCapsule<V>>> snapshot() {
        return new LinkedHashMap<>(capsules).entrySet();
    }
}
