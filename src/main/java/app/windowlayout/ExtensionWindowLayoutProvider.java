/*
 * Registers window-layout listeners directly with a WindowLayoutComponent, sharing one
 * LayoutInfoDispatcher among all listeners attached for the same Context. attach either joins an
 * existing dispatcher, or creates one and registers it with the component. detach removes a
 * listener and, once a dispatcher has no listeners left, drops it and unregisters it. Two maps
 * guarded by one lock keep the context-to-dispatcher and listener-to-context lookups in step.
 */
package app.windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import app.listeners.SessionLifecycle;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import java.util.concurrent.Executor;

import androidx.core.util.Consumer;

/*
 * Window-layout provider that registers each Context directly with
 *   the WindowLayoutComponent.
 *
 * Each unique Context gets its own LayoutInfoDispatcher hub, shared by
 *   all listeners attached for that Context.
 */
public final class ExtensionWindowLayoutProvider implements SessionLifecycle {
    public final LinkedHashMap contextToHub;
    public final ReentrantLock lock;
    /**
     * Reverse index that lets detach find a listener's context from the listener alone.
     */
    public final LinkedHashMap listenerToContext;
    public final WindowLayoutComponent component;

    public ExtensionWindowLayoutProvider(WindowLayoutComponent component) {
        this.component = component;
        this.lock = new ReentrantLock();
        this.contextToHub = new LinkedHashMap();
        this.listenerToContext = new LinkedHashMap();
    }

    @Override
    public void attach(android.content.Context ctx, Executor session, Consumer sink) {
        final LinkedHashMap byCtx = this.contextToHub;
        final ReentrantLock lk = this.lock;
        lk.lock();
        try {
            // find or create dispatcher for this context
            LayoutInfoDispatcher existing = (LayoutInfoDispatcher) byCtx.get(ctx);
            final LinkedHashMap byListener = this.listenerToContext;
            // A further listener for a known context receives the dispatcher's last layout at
            // once, if one has arrived, and no new registration is made with the component.
            if (existing != null) {
                existing.addListener(sink);
                byListener.put(sink, ctx);
            } else {
                LayoutInfoDispatcher hub = new LayoutInfoDispatcher(ctx);
                byCtx.put(ctx, hub);
                byListener.put(sink, ctx);
                hub.addListener(sink);
                // Registered last, after the listener is already in the hub, so the first layout
                // the component delivers reaches this listener.
                this.component.addWindowLayoutInfoListener(ctx, hub);
            }
        } finally {
            lk.unlock();
        }
    }

    @Override
    public void detach(Consumer listener) {
        final LinkedHashMap byCtx = this.contextToHub;
        final LinkedHashMap byListener = this.listenerToContext;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            Context ctx = (Context) byListener.get(listener);
            // Unknown or already detached listeners return without effect.
            if (ctx == null) return;
            LayoutInfoDispatcher hub = (LayoutInfoDispatcher) byCtx.get(ctx);
            if (hub == null) return;
            java.util.LinkedHashSet listeners = hub.listeners;
            ReentrantLock li = hub.lock;
            // The provider lock is taken before the hub lock, the same order that attach follows
            // through addListener.
            li.lock();
            try {
                listeners.remove(listener);
            } finally {
                li.unlock();
            }
            byListener.remove(listener);
            // clean up hub if no listeners left for this context
            if (listeners.isEmpty()) {
                byCtx.remove(ctx);
                this.component.removeWindowLayoutInfoListener(hub);
            }
        } finally {
            lock.unlock();
        }
    }
}
