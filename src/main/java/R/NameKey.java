/*
 * Wraps a non-null name string so it can serve as a map key; equality and hashing depend only on
 * the name, and toString returns the name unchanged.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class NameKey {
    public final String name;

    public NameKey(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        this.name = str;
    }

    /**
     * Two separate instances holding equal strings compare equal.
     */
    public final boolean equals(Object obj) {
        return (obj instanceof NameKey) && Intrinsics.areEqual(this.name, ((NameKey) obj).name);
    }

    public final int hashCode() {
        return this.name.hashCode();
    }

    public final String toString() {
        return this.name;
    }
}
