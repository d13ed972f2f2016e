// Stand-in for media3-common's androidx.media3.common.util.ListenerSet: the event that is run on
// each listener.
package androidx.media3.common.util;

public final class ListenerSet<T> {
    public interface Event<T> {
        void invoke(T listener);
    }

    private ListenerSet() {
    }
}
