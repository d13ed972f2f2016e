package decoder;

import androidx.media3.extractor.TrackOutput;

/**
 * Stands in for media3's FLV TagPayloadReader (androidx.media3.extractor.flv), which the served
 * media3-extractor keeps package-private: the tag readers in msgpack extend it from outside that
 * package. Holds the track output the readers write to.
 */
public abstract class DecoderBase {

   protected final TrackOutput output;

   protected DecoderBase(TrackOutput output) {
      this.output = output;
   }
}
