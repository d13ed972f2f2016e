/*
 * Keeps created providers in a thread-safe map keyed by provider id. Registering a second provider
 * with the same id replaces the first, and find treats a null or blank id as absent.
 */
package provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider 注册表，供外部集中管理已创建的 Provider 实例。
 */
public final class ProviderRegistry {

    private final Map<String, Provider> providers = new ConcurrentHashMap<>();

    /**
     * 注册 Provider。
     */
    public void register(Provider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider 不能为空");
        }
        // The key comes from getProviderId; ConcurrentHashMap throws NullPointerException if that
        // id is null.
        providers.put(provider.getProviderId(), provider);
    }

    /**
     * 查询 Provider。
     */
    public Optional<Provider> find(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(providers.get(providerId));
    }

    /**
     * Returns a live read-only view, so later register or clear calls show through it.
     */
    public Map<String, Provider> getProviders() {
        return Collections.unmodifiableMap(providers);
    }

    /**
     * 清空注册表。
     */
    public void clear() {
        providers.clear();
    }
}
