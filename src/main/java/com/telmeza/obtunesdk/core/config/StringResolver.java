package com.telmeza.obtunesdk.core.config;

/**
 * 按 key 解析字符串的最小契约。
 */
interface StringResolver {
    /**
     * How unknown keys and defaultValue are handled is left to implementations.
     */
    String resolve(String key, String defaultValue);
}
