/*
 * Fans window-layout updates for one Context out to every registered listener. Each incoming
 * extensions WindowLayoutInfo is converted by LayoutInfoConverter.toSnapshot, cached as the last
 * snapshot, and passed to each listener in insertion order. A listener added later is first handed
 * that cached snapshot. Both paths run under the same lock, so a dispatch and a registration never
 * interleave.
 */
package app.windowlayout;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import androidx.core.util.Consumer;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;



/**
 * Converts platform [WindowLayoutInfo] into our internal
 * [WindowLayoutSnapshot] and fans it out to all registered
 * listeners for a given Context.
 */
public final class LayoutInfoDispatcher implements Consumer, androidx.window.extensions.core.util.function.Consumer {
    public final Context context;
    public final LinkedHashSet listeners;
    /**
     * Null until the first dispatch; read by addListener to replay the latest layout.
     */
    public androidx.window.layout.WindowLayoutInfo lastInfo;
    public final ReentrantLock lock;

    public LayoutInfoDispatcher(Context context) {
        this.context = context;
        this.lock = new ReentrantLock();
        this.listeners = new LinkedHashSet();
    }

    @Override
    public void accept(Object t) {
        // Entry point when the component calls this dispatcher as an extensions Consumer; the
        // argument must be an extensions WindowLayoutInfo.
        dispatchLayout((WindowLayoutInfo) t);
    }

    public final void dispatchLayout(WindowLayoutInfo value) {
        Intrinsics.checkNotNullParameter(value, "value");
        final WindowLayoutInfo wli = value;
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            androidx.window.layout.WindowLayoutInfo snapshot = LayoutInfoConverter.toSnapshot(this.context, wli);
            this.lastInfo = snapshot;
            // Listeners run on the dispatching thread while the lock is held.
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((Consumer) it.next()).accept(this.lastInfo);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Registers a listener and hands it the last known snapshot
     * immediately, if there is one.
     */
    public final void addListener(Consumer sink) {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            androidx.window.layout.WindowLayoutInfo windowLayoutSnapshot = this.lastInfo;
            if (windowLayoutSnapshot != null) {
                sink.accept(windowLayoutSnapshot);
            }
            this.listeners.add(sink);
        } finally {
            lock.unlock();
        }
    }
}
