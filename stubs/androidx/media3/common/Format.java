// Stand-in for media3-common's androidx.media3.common.Format: the MIME type and codecs of a track.
package androidx.media3.common;

public final class Format {
    public final String sampleMimeType;
    public final String codecs;

    public Format(String sampleMimeType, String codecs) {
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
    }
}
