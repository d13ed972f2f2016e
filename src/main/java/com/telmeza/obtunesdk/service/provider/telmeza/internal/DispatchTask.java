package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.live.ResponseCallback2;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener.EventDispatcher;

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

    public DispatchTask(EventDispatcher outer, Object callback, long time) {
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
            // default branch and casts it to an EventDispatcher, so the target type must match the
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
                // The target is media3's video renderer event dispatcher; its private listener
                // hears of the first frame rendered to the output cb at time t.
                try {
                    java.lang.reflect.Field field = EventDispatcher.class.getDeclaredField("listener");
                    field.setAccessible(true);
                    ((VideoRendererEventListener) field.get(target)).onRenderedFirstFrame(cb, t);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
        }
    }
}
