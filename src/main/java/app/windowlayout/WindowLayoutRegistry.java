/*
 * Shares one LayoutInfoDispatcher per Context among its listeners, as the extension provider does,
 * but binds only Activity contexts to the WindowLayoutComponent. It binds them through
 * ActivityLayoutBinder and keeps the returned ListenerRegistration for each dispatcher. Other
 * contexts get an empty layout the moment their dispatcher is created and are never bound. detach
 * removes a listener and, when its dispatcher is left empty, forgets the context and removes the
 * bound callback through the stored registration. All three maps are changed only under one lock.
 */
package app.windowlayout;

import kotlin.collections.EmptyList;

import kotlin.jvm.internal.Reflection;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;

import app.listeners.SessionLifecycle;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

import java.util.concurrent.Executor;

import androidx.core.util.Consumer;

import binding.ActivityLayoutBinder;

import registration.ListenerRegistration;

/**
 * Activity-aware window-layout provider.
 * Activities are bound through ActivityLayoutBinder; any other context
 * receives an empty layout right away.
 */
public final class WindowLayoutRegistry implements SessionLifecycle {
    public final LinkedHashMap contextToHub;
    public final ReentrantLock lock;
    public final WindowLayoutComponent component;
    public final ActivityLayoutBinder adapter;
    public final LinkedHashMap listenerToContext;
    /**
     * Holds entries only for Activity dispatchers, so detaching from a non-Activity context finds
     * no registration to undo.
     */
    public final LinkedHashMap hubToRegistration;

    public WindowLayoutRegistry(WindowLayoutComponent component, ActivityLayoutBinder adapter) {
        this.component = component;
        this.adapter = adapter;
        this.lock = new ReentrantLock();
        this.contextToHub = new LinkedHashMap();
        this.listenerToContext = new LinkedHashMap();
        this.hubToRegistration = new LinkedHashMap();
    }

    @Override
    public void attach(android.content.Context ctx, Executor session, Consumer sink) {
        final LinkedHashMap byCtx = this.contextToHub;
        final ReentrantLock lk = this.lock;
        lk.lock();
        try {
            LayoutInfoDispatcher existing = (LayoutInfoDispatcher) byCtx.get(ctx);
            final LinkedHashMap byListener = this.listenerToContext;
            // Already bound? reuse
            if (existing != null) {
                existing.addListener(sink);
                byListener.put(sink, ctx);
            } else {
                // create new dispatcher hub for this context
                LayoutInfoDispatcher hub = new LayoutInfoDispatcher(ctx);
                byCtx.put(ctx, hub);
                byListener.put(sink, ctx);
                hub.addListener(sink);
                // Non-Activity contexts are sent an empty layout after addListener, so the first
                // listener gets it directly and later listeners get it replayed from the cached
                // snapshot.
                if (ctx instanceof android.app.Activity) {
                    // The callback is a function reference whose receiver is the new hub, so each
                    // layout from the component reaches hub.dispatchLayout.
                    ListenerRegistration reg = this.adapter.bind(this.component,
                            Reflection.getOrCreateKotlinClass(WindowLayoutInfo.class),
                            (android.app.Activity) ctx,
                            new LayoutInfoCallback(1, hub, LayoutInfoDispatcher.class, "accept", "accept(Landroidx/window/extensions/layout/WindowLayoutInfo;)V", 0));
                    this.hubToRegistration.put(hub, reg);
                } else {
                    // no UI context — emit empty snapshot immediately
                    hub.dispatchLayout(new WindowLayoutInfo(EmptyList.INSTANCE));
                }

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
            if (ctx == null) return;
            LayoutInfoDispatcher hub = (LayoutInfoDispatcher) byCtx.get(ctx);
            if (hub == null) return;
            // remove listener from dispatcher
            java.util.LinkedHashSet listeners = hub.listeners;
            ReentrantLock li = hub.lock;
            li.lock();
            try {
                listeners.remove(listener);
            } finally {
                li.unlock();
            }
            byListener.remove(listener);
            // Only the removal of the last listener tears the hub down; other removals leave it
            // registered.
            if (listeners.isEmpty()) {
                byCtx.remove(ctx);
                ListenerRegistration reg = (ListenerRegistration) this.hubToRegistration.remove(hub);
                if (reg != null) {
                    try {
                        // Calls the stored remove method reflectively on its target, passing the
                        // same callback object that was bound.
                        reg.removeMethod.invoke(reg.target, reg.listener);
                    } catch (Throwable thrown) {
                        // Any failure, checked or not, is rethrown unwrapped after the hub has
                        // already left contextToHub and hubToRegistration.
                        throw sneakyThrow(thrown);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so no cast check happens and the original
        // throwable propagates.
        throw (T) thrown;
    }
}
