// Stand-in for media3-exoplayer's androidx.media3.exoplayer.mediacodec.MediaCodecInfo: a decoder's
// MIME type and whether it can decode a format.
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.Format;

public final class MediaCodecInfo {
    public final String mimeType;

    public MediaCodecInfo(String mimeType) {
        this.mimeType = mimeType;
    }

    /** A format is supported when its MIME type, or the alternative one, is this decoder's. */
    public boolean isFormatFunctionallySupported(Format format, boolean checkPerformanceCapabilities) {
        return mimeType.equals(format.sampleMimeType)
                || mimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(format));
    }
}
