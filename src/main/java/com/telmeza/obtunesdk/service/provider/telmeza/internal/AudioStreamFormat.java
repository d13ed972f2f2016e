/*
 * Holds the decoding setup for one incoming audio stream: its codec, sample rate, channel count
 * and the 16-bit PCM format its output is described in. When the codec is "opus" it also creates
 * the Opus decoders up front, and it throws IllegalStateException if a decoder cannot be created.
 * The public mutable fields hold per-stream bookkeeping that callers update.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;

import java.util.ArrayList;

public final class AudioStreamFormat {
    public final String codec;
    public final int sampleRate;
    public final int channels;
    public final AudioSpec pcmFormat;
    public final OpusDecoder opusDecoder;
    public final OpusDecoder fallbackOpusDecoder;
    /**
     * These bookkeeping fields are public and unsynchronized, so whoever updates them must provide
     * any locking.
     */
    public long lastChunkTime = 0;
    public final ArrayList<AudioChunk2> chunks = new ArrayList<>();
    public boolean workaroundLogged = false;
    public boolean finished = false;

    public AudioStreamFormat(String codec, int sampleRate, int channels) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Output is always described as 16-bit PCM at the stream's own rate and channel count,
        // whatever the codec on the wire.
        this.pcmFormat = new AudioSpec(sampleRate, channels, AudioFormat2.PCM_16BIT);
        OpusDecoder primary = null;
        OpusDecoder fallback = null;
        // The codec match is exact and case-sensitive, so a codec such as "OPUS" gets no decoder
        // and opusDecoder stays null.
        if ("opus".equals(codec)) {
            try {
                primary = new OpusDecoder(sampleRate, channels);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoder init failed", e);
            }
        }
        this.opusDecoder = primary;
        // A 24000 Hz Opus stream also gets a second decoder at 48000 Hz with the same channel
        // count; for any other rate or codec, fallbackOpusDecoder stays null.
        if ("opus".equals(codec) && sampleRate == 24000) {
            try {
                fallback = new OpusDecoder(48000, channels);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus fallback decoder init failed", e);
            }
        }
        this.fallbackOpusDecoder = fallback;
    }
}
