// Stand-in for media3-common's androidx.media3.common.MediaItem (only its type is used).
package androidx.media3.common;

public final class MediaItem {
}
