// Stand-in for media3-common's androidx.media3.common.text.CueGroup (only its type is used).
package androidx.media3.common.text;

public final class CueGroup {
}
