/*
 * Groups a completion flag, a plugin and a MethodChannel result into one holder with no behavior
 * of its own.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 持有完成标记、插件与结果回调。
 */
public final class StartGuard {
    /**
     * done keeps the caller's AtomicBoolean reference, so a compareAndSet through this holder is
     * seen by every other holder of the same flag.
     */
    public final AtomicBoolean done; public final GlassSdkPlugin plugin; public final MethodChannel.Result callback;

    public StartGuard(GlassSdkPlugin plugin, AtomicBoolean done, MethodChannel.Result callback) {
        this.done = done; this.plugin = plugin; this.callback = callback;
    }

    /** 参数顺序不同的构造重载。 */
    public StartGuard(AtomicBoolean done, GlassSdkPlugin plugin, MethodChannel.Result callback) {
        this.done = done; this.plugin = plugin; this.callback = callback;
    }
}
