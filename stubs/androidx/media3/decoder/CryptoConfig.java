// Stand-in for media3's androidx.media3.decoder.CryptoConfig (media3-decoder is not served here):
// the marker type of a DRM session's decoder configuration.
package androidx.media3.decoder;

public interface CryptoConfig {
}
