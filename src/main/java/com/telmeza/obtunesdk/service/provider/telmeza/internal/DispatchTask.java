package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import app.bridge.MethodCallRouter;
import engine.Engine;
import engine.EngineListener;
import events.ListenerHolder;
import ai.obdanix.live.ResponseCallback2;
import session.Session;
import session.SessionManager;
import util.Platform;

/**
 * Runs one deferred call chosen by kind. The first constructor expects kind 0 or 1. The second
 * always sets kind 2.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long time;
    public final Object callback;

    public DispatchTask(MemoryConversationService o, long consistencyThresholdMs,
                        ResponseCallback2 callback, int kind) {
        this.kind = kind;
        this.target = o;
        this.time = consistencyThresholdMs;
        this.callback = callback;
    }

    public DispatchTask(ListenerHolder outer, Object callback, long time) {
        this.kind = 2;
        this.target = outer;
        this.callback = callback;
        this.time = time;
    }

    @Override
    public void run() {
        int k = this.kind;
        long t = this.time;
        Object cb = this.callback;
        switch (k) {
            // Kinds 0 and 1 cast target to MemoryConversationService. Any other kind goes to the
            // default branch and casts it to ListenerHolder, so the target type must match the
            // kind.
            case 0:
                MemoryConversationService.dispatchDeleteSessionTitle(
                        (MemoryConversationService) target, t, (ResponseCallback2) cb);
                break;
            case 1:
                MemoryConversationService.dispatchDeleteConversation(
                        (MemoryConversationService) target, t, (ResponseCallback2) cb);
                break;
            default:
                // The holder's listener must be an EngineListener, or this cast throws.
                EngineListener outer = (EngineListener) ((ListenerHolder) target).listener;
                int apiLevel = Platform.apiLevel;
                Engine engine = outer.engine;
                SessionManager sessionManager = engine.sessionManager;
                Session session = sessionManager.currentSession();
                sessionManager.dispatch(session, 26, new MethodCallRouter(session, cb, t));
                // Listeners are only notified when the callback is the engine's current output.
                if (engine.output == cb) {
                    engine.listeners.dispatch(26, new com.jieli.jl_bt_ota.impl.d_2(7));
                }
                break;
        }
    }
}
