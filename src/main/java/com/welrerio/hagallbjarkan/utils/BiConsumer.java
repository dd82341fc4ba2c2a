package com.welrerio.hagallbjarkan.utils;

/**
 * Two-argument callback, for key and value pairs such as an evicted cache entry. The library keeps
 * its own because java.util.function is missing below API 24.
 */
public interface BiConsumer<T, U> {

    void accept(T t, U u);
}
