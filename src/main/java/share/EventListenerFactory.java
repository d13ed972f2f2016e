package share;

/** Starts shares and keeps the state of the one pending. */
public final class EventListenerFactory {
    public final Object listenerState;

    public EventListenerFactory(Object listenerState) {
        this.listenerState = listenerState;
    }
}
