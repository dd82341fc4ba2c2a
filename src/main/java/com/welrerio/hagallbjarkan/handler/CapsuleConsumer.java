package com.welrerio.hagallbjarkan.handler;

/**
 * For TimeCapsuleUtils.putAndUpdate: get() gives the value for a new key, and accept(target)
 * updates the value already held.
 */
public interface CapsuleConsumer<V> {

    void accept(V target);

    V get();
}
