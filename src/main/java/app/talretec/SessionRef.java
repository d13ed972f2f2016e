/*
 * Pairs a session id with an event id as a value object. The constructor rejects null for either,
 * so equals, hashCode and toString can use both directly.
 */
package app.talretec;

import kotlin.jvm.internal.Intrinsics;

public final class SessionRef {
    public final String eventId;
    public final String sessionId;

    public SessionRef(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "sessionId");
        Intrinsics.checkNotNullParameter(str2, "eventId");
        this.sessionId = str;
        this.eventId = str2;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionRef)) {
            return false;
        }
        SessionRef sessionRef = (SessionRef) other;
        if (!Intrinsics.areEqual(this.sessionId, sessionRef.sessionId) || !Intrinsics.areEqual(this.eventId, sessionRef.eventId)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Hash is sessionId*31 + eventId; for sessionId "a" and eventId "b" that is 97*31+98 =
        // 3105.
        return this.eventId.hashCode() + (this.sessionId.hashCode() * 31);
    }

    public final String toString() {
        return "PrilaZaSessionRef(sessionId=" + this.sessionId + ", eventId=" + this.eventId + ")";
    }
}
