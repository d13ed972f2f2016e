package registration;

import java.lang.reflect.Method;

/**
 * Stands in for the subscription androidx.window's ConsumerAdapter (window 1.1, not on Maven
 * Central) returns: the remove method of the component, the component and the listener it was
 * given, so the caller can unregister the listener.
 */
public final class ListenerRegistration {
    public final Method removeMethod;
    public final Object target;
    public final Object listener;

    public ListenerRegistration(Method removeMethod, Object target, Object listener) {
        this.removeMethod = removeMethod;
        this.target = target;
        this.listener = listener;
    }
}
