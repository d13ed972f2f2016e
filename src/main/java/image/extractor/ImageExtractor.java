package image.extractor;

import H0.a_2;

import Y.r_2;

import z0.n_2;
import z0.o_2;
import z0.p_2;
import z0.y_2;

import java.io.IOException;

/**
 * Forwards every call to one delegate chosen at construction; only release is filtered by type.
 */
public final class ImageExtractor implements n_2 {
    private static final int JPEG_SIGNATURE = 0xFFD8;
    private static final int PNG_SIGNATURE = 0x8950;
    private static final int BMP_SIGNATURE = 0x424D;
    public final int type;
    public final n_2 delegate;

    // type 为 1 时识别 PNG，否则识别 BMP
    public ImageExtractor(int type, byte unused) {
        this.type = type;
        // Any type other than 1, not just 0, selects the BMP delegate.
        if (type == 1) {
            this.delegate = new y_2(PNG_SIGNATURE, 2, "image/png");
        } else {
            this.delegate = new y_2(BMP_SIGNATURE, 2, "image/bmp");
        }
    }

    // flags 最低位置位时识别 JPEG，否则交给 a_2 处理
    public ImageExtractor(int flags) {
        // This constructor always sets type 2, so its delegate is always released.
        this.type = 2;
        if ((flags & 1) != 0) {
            this.delegate = new y_2(JPEG_SIGNATURE, 2, "image/jpeg");
        } else {
            this.delegate = new a_2();
        }
    }

    @Override
    public boolean f(o_2 input) {
        return delegate.f(input);
    }

    @Override
    public void l(p_2 output) {
        delegate.l(output);
    }

    @Override
    public int b(o_2 input, r_2 seekPosition) throws IOException {
        return delegate.b(input, seekPosition);
    }

    @Override
    public void d(long position, long timeUs) {
        delegate.d(position, timeUs);
    }

    @Override
    public void release() {
        // PNG 与 BMP 的识别器无需释放
        if (type != 0 && type != 1) {
            delegate.release();
        }
    }
}
