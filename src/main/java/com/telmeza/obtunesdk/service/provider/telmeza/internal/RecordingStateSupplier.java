/*
 * Adapts InterpretProvider's static support check to a BooleanSupplier, querying it again on every
 * call rather than caching the result.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.function.BooleanSupplier;

/**
 * 返回 {@link InterpretProvider#isSupported()} 结果的 {@link BooleanSupplier}。
 */
public final class RecordingStateSupplier implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        return InterpretProvider.isSupported();
    }
}
