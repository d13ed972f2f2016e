/*
 * Weak reference that compares by the identity of its referent, with a hash fixed from
 * System.identityHashCode at construction so it stays stable after collection; this lets a map
 * entry be found through a live instance and removed once the cleared reference arrives on its
 * ReferenceQueue.
 */
package app.bridge;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class IdentityWeakRef extends WeakReference {
    public final int identityHash;

    public IdentityWeakRef(Object instance) {
        this(instance, (ReferenceQueue) null);
    }

    public IdentityWeakRef(Object instance, ReferenceQueue queue) {
        super(instance, queue);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(instance, "instance");
        int identityHashCode = System.identityHashCode(instance);
        this.identityHash = identityHashCode;
    }

    @Override
    public final boolean equals(Object other) {
        Object referent = get();
        // A cleared reference equals only itself.
        if (referent == null) {
            return other == this;
        }
        if ((other instanceof IdentityWeakRef) && ((IdentityWeakRef) other).get() == referent) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.identityHash;
    }
}
