/*
 * Holds one or more transcript segments and a flag telling whether recognition has finished. The
 * segments are copied into a read-only list, so the caller's list can change afterwards without
 * affecting the result.
 */
package ai.obdanix.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Speech recognition result.
 */
public final class TranscriptionResult2 {

    private final List<TranscriptSegment> segments;
    private final boolean finished;

    public TranscriptionResult2(final List<TranscriptSegment> segments, final boolean finished) {
        if (segments == null || segments.isEmpty()) {
            throw new IllegalArgumentException("segments cannot be null or empty");
        }
        // A null segment fails with NullPointerException from requireNonNull, not with
        // IllegalArgumentException.
        final List<TranscriptSegment> copy = new ArrayList<>(segments.size());
        for (final TranscriptSegment segment : segments) {
            copy.add(Objects.requireNonNull(segment));
        }
        this.segments = Collections.unmodifiableList(copy);
        this.finished = finished;
    }

    public List<TranscriptSegment> getSegments() {
        return segments;
    }

    public boolean isFinished() {
        return finished;
    }
}
