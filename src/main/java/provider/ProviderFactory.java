package provider;

/** 根据配置构造 Provider 的工厂接口。 */
public interface ProviderFactory {
    /**
     * An implementation may reject an unsupported config with IllegalArgumentException.
     */
    Provider create(ProviderConfig config);
}
