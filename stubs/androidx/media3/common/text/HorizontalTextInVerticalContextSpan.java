// Stand-in for media3-common's androidx.media3.common.text.HorizontalTextInVerticalContextSpan: a
// marker span (horizontal text inside vertical text).
package androidx.media3.common.text;

public final class HorizontalTextInVerticalContextSpan {
}
