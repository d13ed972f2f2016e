package app.windowlayout;

import android.content.Context;

import app.listeners.SessionLifecycle;

import kotlin.collections.EmptyList;

import java.util.concurrent.Executor;

import androidx.core.util.Consumer;

import androidx.window.layout.WindowLayoutInfo;

/**
 * Provider that delivers a single empty [WindowLayoutSnapshot] on attach
 * and never reports any further layout changes.
 */
public final class EmptyWindowLayoutProvider implements SessionLifecycle {
    /**
     * Sends one empty snapshot straight to the sink and keeps no state.
     */
    @Override
    public final void attach(Context context, Executor session, Consumer sink) {
        sink.accept(new WindowLayoutInfo(EmptyList.INSTANCE));
    }

    /**
     * Nothing was registered on attach, so there is nothing to release.
     */
    @Override
    public final void detach(Consumer resultSink) {
    }
}
