package binary.stream;

import A5.y_2;

import java.util.ArrayDeque;

import z0.o_2;

public final class BinaryReader {
    public final byte[] buffer = new byte[8];
    public int elementIdLength;
    public final ArrayDeque pendingElements = new ArrayDeque<>();
    public long pendingSize;
    public int sizeLength;
    public y_2 source;
    public final VarintReader varintReader = new VarintReader();

    /**
     * Reads length bytes, at most 8, as an unsigned big-endian number. Example: bytes 01 02 give
     * 258.
     */
    public final long readBytesAsLong(o_2 input, int length) {
        byte[] bytes = this.buffer;
        input.readFully(bytes, 0, length);
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | ((long) (bytes[i] & 255));
        }
        return value;
    }
}
