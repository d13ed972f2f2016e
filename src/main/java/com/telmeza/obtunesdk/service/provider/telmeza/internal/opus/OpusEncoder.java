/*
 * Wraps a Concentus Opus encoder behind a long handle that indexes a shared static CODECS map. The
 * constructor turns the application setting into a Concentus mode, stores a new encoder under a
 * fresh handle and fails if creation returned 0. encode looks up the encoder and writes compressed
 * bytes into out. close removes the map entry and zeroes the handle, so later encode calls throw
 * OpusException.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal.opus;

public final class OpusEncoder {

    // The codec behind the handles is the pure-Java Concentus port of libopus.
    private static final java.util.Map<Long, io.github.jaredmdobson.concentus.OpusEncoder> CODECS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The first handle is 1, so 0 never names a live encoder and can mark failure or closure.
     */
    private static final java.util.concurrent.atomic.AtomicLong NEXT_HANDLE = new java.util.concurrent.atomic.AtomicLong();

    private long handle;

    public OpusEncoder(int sampleRate, int channels, OpusApplication application) throws OpusException {
        // Checked before nativeCreate because application.getValue() is called on the next line.
        if (application == null) throw new OpusException("application cannot be null");
        handle = nativeCreate(sampleRate, channels, application.getValue());
        if (handle == 0) {
            throw new OpusException("opus_encoder_create failed (fs=" + sampleRate + " ch=" + channels + ")");
        }
    }

    public synchronized void close() {
        // Zeroing after removal makes repeat close calls, such as the one from finalize, harmless
        // no-ops.
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    public int encode(short[] pcm, int pcmOffset, int frameSize, byte[] out, int outOffset, int maxOutLen) throws OpusException {
        long handle = this.handle;
        // Uses the local copy taken above so the check and the lookup agree on one handle value.
        if (handle == 0) throw new OpusException("encoder is closed");
        return nativeEncode(handle, pcm, pcmOffset, frameSize, out, outOffset, maxOutLen);
    }

    @Override
    public void finalize() throws Throwable {
        try { close(); } finally { super.finalize(); }
    }

    private static long nativeCreate(int sampleRate, int channels, int application) {
        // Maps the numeric application value to a Concentus mode: 2048 gives VOIP, 2051 gives
        // RESTRICTED_LOWDELAY, and any other value, 2049 for example, falls back to AUDIO.
        io.github.jaredmdobson.concentus.OpusApplication mode =
                application == 2048 ? io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_VOIP
                : application == 2051 ? io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
                : io.github.jaredmdobson.concentus.OpusApplication.OPUS_APPLICATION_AUDIO;
        try {
            long h = NEXT_HANDLE.incrementAndGet();
            CODECS.put(h, new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, mode));
            return h;
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            return 0;
        }
    }
    private static void nativeDestroy(long handle) { CODECS.remove(handle); }
    private static int nativeEncode(long handle, short[] pcm, int pcmOffset, int frameSize, byte[] out, int outOffset, int maxOutLen) throws OpusException {
        try {
            // Concentus failures come back as this package's OpusException with the original as
            // the cause.
            return CODECS.get(handle).encode(pcm, pcmOffset, frameSize, out, outOffset, maxOutLen);
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new OpusException("opus_encode failed: " + e.getMessage(), e);
        }
    }
}
