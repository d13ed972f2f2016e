package app.windowlayout;

import android.content.Context;

import app.listeners.SessionLifecycle;

import collections.EmptyList;

import session.RecognitionSession;

import results.ResultSink;

import layout.WindowLayoutSnapshot;

/**
 * Provider that delivers a single empty [WindowLayoutSnapshot] on attach
 * and never reports any further layout changes.
 */
public final class EmptyWindowLayoutProvider implements SessionLifecycle {
    /**
     * Sends one empty snapshot straight to the sink and keeps no state.
     */
    @Override
    public final void attach(Context context, RecognitionSession session, ResultSink sink) {
        sink.accept(new WindowLayoutSnapshot(EmptyList.INSTANCE));
    }

    /**
     * Nothing was registered on attach, so there is nothing to release.
     */
    @Override
    public final void detach(ResultSink resultSink) {
    }
}
