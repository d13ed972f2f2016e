// Stand-in for the vendor audio decoding library (com.jieli.jl_audio_decode), served by no registry;
// it decodes with the Concentus Opus decoder. Only the members the project calls.
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import io.github.jaredmdobson.concentus.OpusDecoder;

/**
 * Stream decoder for the device's Opus packets (16 kHz mono): each packet written while a stream
 * is open is decoded to 16-bit little-endian PCM and handed to the stream callback.
 */
public class OpusManager {
    public static final int SAMPLE_RATE = 16000;
    public static final int ERR_DECODE = 0x6001;

    private OpusDecoder decoder;
    private OnDecodeStreamCallback callback;

    public synchronized void startDecodeStream(OnDecodeStreamCallback callback) throws OpusException {
        if (callback == null) {
            throw new OpusException("callback is null");
        }
        try {
            decoder = new OpusDecoder(SAMPLE_RATE, 1);
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new OpusException(e.getMessage());
        }
        this.callback = callback;
        callback.onStart();
    }

    public void writeAudioStream(byte[] packet) {
        OnDecodeStreamCallback cb;
        byte[] pcm;
        synchronized (this) {
            cb = callback;
            if (decoder == null || cb == null || packet == null || packet.length == 0) {
                return;
            }
            byte[] out = new byte[SAMPLE_RATE / 1000 * 120 * 2];
            try {
                int samples = decoder.decode(packet, 0, packet.length, out, 0, out.length / 2, false);
                pcm = new byte[samples * 2];
                System.arraycopy(out, 0, pcm, 0, pcm.length);
            } catch (io.github.jaredmdobson.concentus.OpusException | RuntimeException e) {
                cb.onError(ERR_DECODE, e.getMessage());
                return;
            }
        }
        cb.onDecodeStream(pcm);
    }

    public void stopDecodeStream() {
        OnDecodeStreamCallback cb;
        synchronized (this) {
            cb = callback;
            callback = null;
            decoder = null;
        }
        if (cb != null) cb.onComplete(null);
    }

    public void release() {
        synchronized (this) {
            callback = null;
            decoder = null;
        }
    }

    /**
     * File decoding of an Ogg Opus file (path, output name, settings): this stand-in decodes
     * streams only, so the callback hears that the file can't be decoded.
     */
    public static void c(OpusManager manager, String path, String fileName,
                         com.jieli.jl_audio_decode.opus.model.OggConfigure configure,
                         com.jieli.jl_audio_decode.callback.OnStateCallback callback) {
        callback.onStart();
        callback.onError(ERR_DECODE, "Ogg file decoding is not available: " + path);
    }
}
