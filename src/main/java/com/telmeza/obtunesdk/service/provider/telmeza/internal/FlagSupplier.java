/*
 * Reports whether a session or request has been told to stop by reading an atomic flag on the
 * source that the type code selects. The source is cast on every call, so it must be the type that
 * matches the code given at construction.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.function.BooleanSupplier;

import app.translate.session.ActiveRequest;

/**
 * 按来源类型读取会话终止标志的 {@link BooleanSupplier}。
 */
public final class FlagSupplier implements BooleanSupplier {
    public final Object source;
    public final int interpretType;

    /**
     * 构建一个读取终止状态的布尔提供者
     *
     * @param interpretType 来源类型标识 (0 = InterpretationSession, 其他 = ActiveRequest)
     * @param source        持有终止标志的对象
     */
    public FlagSupplier(int interpretType, Object source) {
        this.interpretType = interpretType;
        this.source = source;
    }

    @Override
    public boolean getAsBoolean() {
        switch (interpretType) {
            case 0: return ((InterpretationSession) source).stopped.get();
            default: return ((ActiveRequest) source).terminated.get();
        }
    }
}
