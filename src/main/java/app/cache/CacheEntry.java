package app.cache;

import app.speech.EventDispatcher;
import io.flutter.plugin.common.EventChannel;

/**
 * The stream handler of the obtune_sdk events channel: a listening Flutter side gets the
 * dispatcher's events, and events sent while nobody listens are dropped.
 */
public final class CacheEntry implements EventChannel.StreamHandler {
    public final int kind;
    public final EventDispatcher dispatcher;

    public CacheEntry(int kind, EventDispatcher dispatcher) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        dispatcher.sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        dispatcher.sink = null;
    }
}
