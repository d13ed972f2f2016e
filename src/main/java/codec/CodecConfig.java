package codec;

/** A codec's operating mode; mode 1 runs it asynchronously. */
public final class CodecConfig {
    public boolean async;
    public int mode;
}
