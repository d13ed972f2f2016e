/*
 * Media3 Extractor that hands every call to a delegate chosen at construction. The delegate is a
 * SingleSampleExtractor that matches a 2-byte file signature for PNG, BMP or JPEG, or a full
 * JpegExtractor. The type field records which branch was taken, and release uses it to decide
 * whether to release the delegate.
 */
package image.extractor;

import androidx.media3.extractor.jpeg.JpegExtractor;

import androidx.media3.extractor.PositionHolder;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.IOException;

public final class ImageExtractor implements Extractor {
    private static final int JPEG_SIGNATURE = 0xFFD8;
    private static final int PNG_SIGNATURE = 0x8950;
    private static final int BMP_SIGNATURE = 0x424D;
    public final int type;
    public final Extractor delegate;

    // type 为 1 时识别 PNG，否则识别 BMP
    public ImageExtractor(int type, byte unused) {
        // The byte argument is not read; any type other than 1, including 0 or 3, selects the BMP
        // signature.
        this.type = type;
        if (type == 1) {
            this.delegate = new SingleSampleExtractor(PNG_SIGNATURE, 2, "image/png");
        } else {
            this.delegate = new SingleSampleExtractor(BMP_SIGNATURE, 2, "image/bmp");
        }
    }

    // flags 最低位置位时识别 JPEG，否则交给 JpegExtractor 处理
    public ImageExtractor(int flags) {
        // Type is always 2 here, so release always reaches the delegate for extractors built with
        // this constructor.
        this.type = 2;
        if ((flags & 1) != 0) {
            // Example: flags 3 has its lowest bit set and gets the signature matcher, while flags
            // 2 gets a JpegExtractor.
            this.delegate = new SingleSampleExtractor(JPEG_SIGNATURE, 2, "image/jpeg");
        } else {
            this.delegate = new JpegExtractor();
        }
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return delegate.sniff(input);
    }

    @Override
    public void init(ExtractorOutput output) {
        delegate.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return delegate.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        delegate.seek(position, timeUs);
    }

    @Override
    public void release() {
        // PNG 与 BMP 的识别器无需释放
        if (type != 0 && type != 1) {
            // Example: new ImageExtractor(0, (byte) 0) holds a BMP matcher with type 0 and skips
            // this call, while type 3 also holds a BMP matcher but is released.
            delegate.release();
        }
    }
}
