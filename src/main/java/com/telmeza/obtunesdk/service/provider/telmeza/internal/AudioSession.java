/*
 * Holds one stream's audio state: its id, codec name, AudioSpec, an OpusDecoder, a raw buffer list
 * and a position counter. reset reuses the same instance for a new stream by overwriting all of
 * these.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;

import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;

import java.util.ArrayList;

public final class AudioSession {
    public String codec = "opus";
    public AudioSpec format = new AudioSpec(16000, 1, AudioFormat2.PCM_16BIT);
    public OpusDecoder decoder;

    public final ArrayList buffer = new ArrayList();

    public String streamId = "";

    public long position = 0L;

    public static void reset(AudioSession session, String streamId, String codec, AudioSpec format) {
        session.streamId = streamId;
        session.codec = VoiceTranslateProvider.normalizeCodec(codec);
        session.format = format;
        session.position = 0L;
        // Dropping the decoder and clearing the buffer keeps an earlier stream's state and queued
        // items out of the new one. clear() empties the same final list in place.
        session.decoder = null;
        session.buffer.clear();
    }
}
