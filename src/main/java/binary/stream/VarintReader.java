/*
 * Reads variable-length integers whose byte count is the position of the first set bit in the
 * leading byte. readVarint reads that byte, picks the length, reads the remaining bytes into the
 * buffer, and decodeValue joins them big-endian. Because state and length persist between calls, a
 * call that throws while reading the tail leaves state at 1, and the next call skips rereading the
 * first byte.
 */
package binary.stream;

import androidx.media3.extractor.ExtractorInput;

public final class VarintReader {
    /**
     * Entry i is the marker bit that signals a length of i+1 bytes, so 0x80 means one byte and
     * 0x01 means eight.
     */
    public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public final byte[] buffer = new byte[8];
    public int length;
    public int state;

    public static long decodeValue(int varintLength, boolean removeMarkerBit, byte[] buffer) {
        long tempLength = (long) (buffer[0] & 255);

        // 如果需要去掉标记位（根据上下文逻辑），则通过掩码处理高位
        if (removeMarkerBit) {
            tempLength = tempLength & ~LENGTH_MASKS[varintLength - 1];
        }

        // 将剩余字节组合进 value
        for (int i = 1; i < varintLength; i++) {
            // Example with length 2 and bytes 0x41 0x23: removing the marker bit gives 0x01, then
            // (0x01 << 8) | 0x23 = 291. Keeping the marker bit gives 0x4123 = 16675.
            tempLength = (tempLength << 8) | (long) (buffer[i] & 255);
        }
        return tempLength;
    }

    // readVarint 返回 value，错误码用负值处理（-1 表示输入已结束，-2 表示超过 maxAllowedLength ）
    public final long readVarint(ExtractorInput stream, boolean allowEndOfInput, boolean removeMarkerBit,
                                 int maxAllowedLength) throws java.io.IOException {
        if (this.state == 0) {
            if (!stream.readFully(buffer, 0, 1, allowEndOfInput)) {
                return -1L;
            }
            int firstByte = buffer[0] & 255; // 转为无符号
            int detectedLength = -1;
            for (int i = 0; i < 8; i++) {
                if ((LENGTH_MASKS[i] & firstByte) != 0) {
                    detectedLength = i + 1;
                    break;
                }
            }
            this.length = detectedLength;
            // A first byte of 0 has no marker bit and cannot be decoded.
            if (detectedLength == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            this.state = 1;
        }

        // When the length is too large, the first byte has already been consumed, but the rest
        // stay unread.
        if (this.length > maxAllowedLength) {
            this.state = 0;
            return -2;
        }

        if (this.length != 1) {
            stream.readFully(this.buffer, 1, this.length - 1);
        }
        this.state = 0; // 成功读完一个 varint，重置状态
        return decodeValue(this.length, removeMarkerBit, this.buffer);
    }
}
