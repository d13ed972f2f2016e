package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

/**
 * PCM16 little-endian byte/sample conversion around the Opus codec, shared by the audio sessions.
 */
final class OpusCodec {
    private OpusCodec() {}

    /** 16-bit little-endian PCM bytes to samples; an odd trailing byte is ignored. */
    static short[] toShorts(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }

    /** Decodes one packet to little-endian PCM16 bytes (room for the 120 ms Opus maximum). */
    static byte[] decode(OpusDecoder decoder, int sampleRate, int channels, byte[] packet) throws OpusException {
        int maxFrame = sampleRate * 120 / 1000;
        short[] out = new short[maxFrame * channels];
        int frames = decoder.decode(packet, 0, packet.length, out, 0, maxFrame, false);
        byte[] pcm = new byte[Math.max(frames, 0) * channels * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            pcm[2 * i] = (byte) out[i];
            pcm[2 * i + 1] = (byte) (out[i] >> 8);
        }
        return pcm;
    }

    /** Halves 48 kHz little-endian PCM16 to 24 kHz by averaging each pair of frames. */
    static byte[] resampleFrom48k(byte[] pcm, int channels) {
        short[] in = toShorts(pcm);
        int frames = in.length / channels / 2;
        byte[] out = new byte[frames * channels * 2];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                int v = (in[(2 * f) * channels + c] + in[(2 * f + 1) * channels + c]) / 2;
                int o = (f * channels + c) * 2;
                out[o] = (byte) v;
                out[o + 1] = (byte) (v >> 8);
            }
        }
        return out;
    }
}
