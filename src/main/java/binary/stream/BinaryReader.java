/*
 * Holds an 8-byte scratch buffer, a VarintReader and element-tracking fields, and reads
 * fixed-length big-endian unsigned integers from an ExtractorInput.
 */
package binary.stream;

import androidx.media3.extractor.mkv.EbmlProcessor;

import java.util.ArrayDeque;

import androidx.media3.extractor.ExtractorInput;

public final class BinaryReader {
    public final byte[] buffer = new byte[8];
    public int elementIdLength;
    public final ArrayDeque pendingElements = new ArrayDeque<>();
    public long pendingSize;
    public int sizeLength;
    public EbmlProcessor source;
    public final VarintReader varintReader = new VarintReader();

    /**
     * Bytes are shifted in most significant first, so 0x01 0x02 gives 258. The length must stay
     * within 0 to 8 because the buffer holds 8 bytes. A length of 8 with the top bit set gives a
     * negative long.
     */
    public final long readBytesAsLong(ExtractorInput input, int length) throws java.io.IOException {
        byte[] bytes = this.buffer;
        input.readFully(bytes, 0, length);
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | ((long) (bytes[i] & 255));
        }
        return value;
    }
}
