// Stand-in for media3-exoplayer's androidx.media3.exoplayer.mediacodec.MediaCodecUtil: decoder
// scoring and the alternative MIME type of Dolby formats.
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.Format;

public final class MediaCodecUtil {
    public interface ScoreProvider<T> {
        int getScore(T t);
    }

    private MediaCodecUtil() {
    }

    /** Dolby Vision decodes as H.264 or H.265 by its profile; E-AC3-JOC as E-AC3; else null. */
    public static String getAlternativeCodecMimeType(Format format) {
        if ("audio/eac3-joc".equals(format.sampleMimeType)) {
            return "audio/eac3";
        }
        if ("video/dolby-vision".equals(format.sampleMimeType) && format.codecs != null) {
            if (format.codecs.startsWith("dvav") || format.codecs.startsWith("dva1")) {
                return "video/avc";
            }
            if (format.codecs.startsWith("dvhe") || format.codecs.startsWith("dvh1")) {
                return "video/hevc";
            }
        }
        return null;
    }
}
