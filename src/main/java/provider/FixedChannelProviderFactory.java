/*
 * Builds a TelmezaProvider only when the config's providerId equals "telmeza", ignoring case, so
 * "TELMEZA" passes. Anything else, including a null config or a null id, throws
 * IllegalArgumentException with the received id appended to the message.
 */
package provider;

import kotlin.jvm.internal.Intrinsics;
import telmeza.TelmezaProvider;

/**
 * 固定返回 {@link TelmezaProvider} 的工厂实现。
 */
public final class FixedChannelProviderFactory implements ProviderFactory {

    /**
     * 创建 TelmezaProvider，如配置 providerId 不符则抛错。
     */
    @Override
    public Provider create(ProviderConfig config) {
        if (config == null || config.getProviderId() == null || !"telmeza".equalsIgnoreCase(config.getProviderId())) {
            // A null config is reported as the text "null", since getProviderId cannot be called
            // on it.
            String providerId = config == null ? "null" : config.getProviderId();
            throw new IllegalArgumentException(Intrinsics.stringPlus(
                    "固定 Acme 单通道模式下仅支持 providerId=acme，当前为: ", providerId));
        }
        return new TelmezaProvider(config);
    }
}
