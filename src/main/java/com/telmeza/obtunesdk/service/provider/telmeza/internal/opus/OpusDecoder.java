/*
 * Wraps a Concentus Opus decoder behind a long handle. The constructor registers a decoder in the
 * shared static CODECS map under a fresh handle, decode looks that decoder up and fills the PCM
 * buffer, and close removes it. A handle of 0 marks both a failed create and a closed object, so a
 * decode call after close throws OpusException.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal.opus;

public final class OpusDecoder {

    // The codec behind the handles is the pure-Java Concentus port of libopus.
    private static final java.util.Map<Long, io.github.jaredmdobson.concentus.OpusDecoder> CODECS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts at 0 and incrementAndGet hands out 1 first, which leaves 0 free to mean failed or
     * closed.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_HANDLE = new java.util.concurrent.atomic.AtomicLong();

    private long handle;

    public OpusDecoder(int sampleRate, int channels) throws OpusException {
        handle = nativeCreate(sampleRate, channels);
        // nativeCreate returns 0 when Concentus rejects the sample rate or channel count.
        if (handle == 0) {
            throw new OpusException("opus_decoder_create failed (fs=" + sampleRate + " ch=" + channels + ")");
        }
    }

    public synchronized void close() {
        // Setting handle to 0 after removal means a second close, including the one from finalize,
        // does nothing.
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    public int decode(byte[] in, int inOffset, int inLen, short[] out, int outOffset, int frameSize, boolean decodeFec) throws OpusException {
        // Reads the field once into a local, so the closed check and the lookup use the same
        // value.
        long handle = this.handle;
        if (handle == 0) throw new OpusException("decoder is closed");
        return nativeDecode(handle, in, inOffset, inLen, out, outOffset, frameSize, decodeFec);
    }

    @Override
    public void finalize() throws Throwable {
        try { close(); } finally { super.finalize(); }
    }

    private static long nativeCreate(int sampleRate, int channels) {
        try {
            long h = NEXT_HANDLE.incrementAndGet();
            CODECS.put(h, new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels));
            return h;
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            return 0;
        }
    }
    private static void nativeDestroy(long handle) { CODECS.remove(handle); }
    private static int nativeDecode(long handle, byte[] in, int inOffset, int inLen, short[] out, int outOffset, int frameSize, boolean decodeFec) throws OpusException {
        try {
            // Library errors are rethrown as this package's OpusException with the original kept
            // as the cause.
            return CODECS.get(handle).decode(in, inOffset, inLen, out, outOffset, frameSize, decodeFec);
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new OpusException("opus_decode failed: " + e.getMessage(), e);
        }
    }
}
