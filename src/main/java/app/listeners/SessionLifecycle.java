package app.listeners;

import android.content.Context;

import app.session.RecognitionSession;

import app.result.ResultSink;

public interface SessionLifecycle {
    void attach(Context context, RecognitionSession session, ResultSink listener);

    /**
     * Receives only the listener, not the context or session that attach was given.
     */
    void detach(ResultSink listener);
}
