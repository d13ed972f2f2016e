package stream;

import io.flutter.plugin.common.EventChannel;

/** Keeps the event sink of an event channel while Dart listens. */
public final class EventSinkHolder {
    public EventChannel.EventSink sink;
}
