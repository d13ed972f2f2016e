/*
 * Stores string values in SharedPreferences with every key prefixed by the endpoint of the given
 * client, so the same key under different endpoints stays separate.
 */
package com.telmeza.obtunesdk.core.config;

import android.content.SharedPreferences;

/**
 * 基于 {@link SharedPreferences} 的 {@link KeyValueStore}。
 *
 * <p>key 自动加上 {@code <endpoint>:} 前缀，不同 endpoint 的值互不覆盖。
 */
public final class SharedPrefsConfigStore implements KeyValueStore {
    public final CloudConfigClient scope;
    public final SharedPreferences prefs;

    public SharedPrefsConfigStore(CloudConfigClient scope, SharedPreferences prefs) {
        this.scope = scope;
        this.prefs = prefs;
    }

    @Override
    public void put(String key, String value) {
        // commit writes synchronously and its boolean result is discarded. The prefix is
        // recomputed per call, so values saved under an earlier endpoint become unreachable after
        // it changes.
        prefs.edit()
                .putString(CloudConfigClient.getEndpoint(scope) + ":" + key, value)
                .commit();
    }

    @Override
    public String get(String key) {
        // A missing key returns null.
        return prefs.getString(CloudConfigClient.getEndpoint(scope) + ":" + key, null);
    }
}
