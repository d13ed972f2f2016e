/*
 * Wraps a media3 FlagSet so it can act as a value key in hashed collections: two keys are equal,
 * and hash the same, exactly when their wrapped FlagSets are equal.
 */
package app.media;

import android.util.SparseBooleanArray;

import androidx.media3.common.FlagSet;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public final class ListenerKey {
    public final FlagSet key;

    static {
        new SparseBooleanArray();
        Assertions.checkState(!false);
        Util.intToStringMaxRadix(0);
    }

    public ListenerKey(FlagSet soundCardStatusEvent) {
        this.key = soundCardStatusEvent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Rejects null and other types before the cast, so equals never throws.
        if (!(obj instanceof ListenerKey)) {
            return false;
        }
        return this.key.equals(((ListenerKey) obj).key);
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }
}
