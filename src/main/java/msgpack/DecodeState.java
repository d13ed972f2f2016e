/*
 * DecodeState holds mutable state for a DecoderBase decoder: an empty read buffer, a four-byte
 * write buffer, and counters and flags that its users update.
 */
package msgpack;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.common.util.Util;

import androidx.media3.extractor.TrackOutput;

import decoder.DecoderBase;

public final class DecodeState extends DecoderBase {

   public final ParsableByteArray readBuffer = new ParsableByteArray(Util.EMPTY_BYTE_ARRAY);
   public final ParsableByteArray writeBuffer = new ParsableByteArray(4);
   public int state;
   public int remaining;
   public boolean finished;
   public boolean complete;

   public DecodeState(TrackOutput input) {
      super(input);
   }
}
