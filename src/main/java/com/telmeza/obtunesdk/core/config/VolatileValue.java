/*
 * A volatile string read directly by getKey, so a write on one thread is seen by later reads on
 * others; it starts as null.
 */
package com.telmeza.obtunesdk.core.config;

import provider.ProviderConfig;

/** 线程间可见的可变字符串值。 */
public final class VolatileValue implements ProviderConfig.CredentialSource {
    public volatile String value;

    @Override
    public String getKey() {
        return value;
    }
}
