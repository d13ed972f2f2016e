package com.telmeza.obtunesdk.service.provider.telmeza.internal.opus;

public final class OpusEncoder {

    static {
        System.loadLibrary("telmeza_opus");
    }

    private long handle;

    public OpusEncoder(int sampleRate, int channels, OpusApplication application) throws OpusException {
        // Checked before any native call, so a null application never allocates a native encoder.
        if (application == null) throw new OpusException("application cannot be null");
        handle = nativeCreate(sampleRate, channels, application.getValue());
        if (handle == 0) {
            throw new OpusException("opus_encoder_create failed (fs=" + sampleRate + " ch=" + channels + ")");
        }
    }

    public synchronized void close() {
        // Zeroing the handle keeps close idempotent, so a later finalize does nothing.
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    public int encode(short[] pcm, int pcmOffset, int frameSize, byte[] out, int outOffset, int maxOutLen) throws OpusException {
        // Reads the field once so the closed check and the native call see the same handle value.
        long handle = this.handle;
        if (handle == 0) throw new OpusException("encoder is closed");
        return nativeEncode(handle, pcm, pcmOffset, frameSize, out, outOffset, maxOutLen);
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the native encoder if close was never called.
        try { close(); } finally { super.finalize(); }
    }

    private static native long nativeCreate(int sampleRate, int channels, int application);
    private static native void nativeDestroy(long handle);
    private static native int nativeEncode(long handle, short[] pcm, int pcmOffset, int frameSize, byte[] out, int outOffset, int maxOutLen);
}
