package app.glass.sdk;

import java.nio.charset.StandardCharsets;

public abstract class HexUtil {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Formats each byte as two upper-case hex digits followed by a space.
    public static String toHexString(byte[] bArr) {
        if (bArr != null) {
            char[] chars = new char[bArr.length * 3];
            for (int i = 0; i < bArr.length; i++) {
                byte b = bArr[i];
                int offset = i * 3;
                char[] digits = HexUtil.HEX_DIGITS;
                chars[offset] = digits[(b & 255) >>> 4];
                chars[offset + 1] = digits[b & 15];
                chars[offset + 2] = ' ';
            }
            return new String(chars);
        }
        return "";
    }

    // Drops the 3-byte header and 2-byte trailer, skips 8 more bytes, then reads two 32-byte strings.
    public static String[] parseStringPair(byte[] bArr) {
        byte[] bArr3 = payload(bArr);
        String[] strArr = new String[2];
        byte[] bArr4 = copyField(bArr3, 0, 32);
        byte[] bArr5 = copyField(bArr3, 32, 32);
        strArr[0] = new String(bArr4, StandardCharsets.UTF_8).trim();
        strArr[1] = new String(bArr5, StandardCharsets.UTF_8).trim();
        return strArr;
    }

    // Same framing; reads a dotted 4-byte value, skips 4 bytes, then reads a 32-byte string.
    public static String[] parseVersionInfo(byte[] bArr) {
        byte[] bArr3 = payload(bArr);
        String[] strArr = new String[2];
        byte[] bArr4 = copyField(bArr3, 0, 4);
        byte[] bArr5 = copyField(bArr3, 4, 4);
        byte[] bArr6 = copyField(bArr3, 8, 32);
        strArr[0] = (bArr4[0] & 255) + "." + (bArr4[1] & 255) + "." + (bArr4[2] & 255) + "." + (bArr4[3] & 255);
        strArr[1] = new String(bArr6, StandardCharsets.UTF_8).trim();
        return strArr;
    }

    // Bytes after the 3-byte header and 8 skipped bytes, without the 2-byte trailer.
    private static byte[] payload(byte[] bArr) {
        if (bArr == null || bArr.length < 13) {
            return new byte[0];
        }
        byte[] out = new byte[bArr.length - 13];
        System.arraycopy(bArr, 11, out, 0, out.length);
        return out;
    }

    // Copies up to len bytes from offset; missing bytes are left as zero.
    private static byte[] copyField(byte[] src, int offset, int len) {
        byte[] out = new byte[len];
        if (offset < src.length) {
            System.arraycopy(src, offset, out, 0, Math.min(len, src.length - offset));
        }
        return out;
    }
}
