package com.telmeza.obtunesdk.core.config;

/**
 * 轻量 key-value 持久存储。
 */
interface KeyValueStore {

    /**
     * Implementations may scope keys; SharedPrefsConfigStore prefixes each key with its endpoint.
     */
    void put(String key, String value);

    /** @return 存储值，不存在返回 null */
    String get(String key);
}
