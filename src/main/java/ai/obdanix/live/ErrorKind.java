package ai.obdanix.live;

/**
 * Classifies errors reported to {@link VoiceTranslateListener#onErrorKind(Throwable, ErrorKind)}.
 */
public enum ErrorKind {
    /**
     * Only these three kinds exist. The listener's default onErrorKind discards the kind.
     */
    DNS,
    TRANSPORT,
    SERVER
}
