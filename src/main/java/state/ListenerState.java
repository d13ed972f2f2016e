package state;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/** A pending share: whether it has been answered, and the result waiting for the answer. */
public final class ListenerState {
    public final AtomicBoolean done = new AtomicBoolean(true);
    public MethodChannel.Result listener;
}
