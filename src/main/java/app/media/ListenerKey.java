package app.media;

import android.util.SparseBooleanArray;

import util.AudioUtils;
import util.MediaLog;

/**
 * Equality and hash code come from the wrapped key alone. key must be non-null, or equals and
 * hashCode throw NullPointerException.
 */
public final class ListenerKey {
    public final SoundCardStatusEvent key;

    static {
        new SparseBooleanArray();
        MediaLog.checkState(!false);
        AudioUtils.initialize(0);
    }

    public ListenerKey(SoundCardStatusEvent soundCardStatusEvent) {
        this.key = soundCardStatusEvent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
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
