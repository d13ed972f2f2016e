package provider;

/**
 * 可由 Provider 持有的组件实现，以便统一释放资源。
 */
public interface Releasable {
    /**
     * 释放持有的资源。
     */
    void release();
}
