package com.telmeza.obtunesdk.core.config;

import android.content.Context;

/**
 * 配置工厂接口。
 */
public interface ConfigFactory {

    /**
     * 创建 CapabilityRouting 实例。
     *
     * @param context 上下文
     * @return CapabilityRouting 实例
     */
    CapabilityRouting create(Context context, String modelId, String shopId);
}
