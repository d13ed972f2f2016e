/*
 * Holds one sequence number's transcript, translation, TTS audio format and audio chunks for
 * InterpretationSession. format stays 16 kHz mono PCM until a TTS start replaces it.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

import java.util.ArrayList;

public final class SegmentState {
    public TranscriptionResult2 segment;
    public TranslationResult translation;
    public AudioSpec format = new AudioSpec(16000, 1, AudioFormat2.PCM_16BIT);
    public final ArrayList<AudioChunk2> audioChunks = new ArrayList<>();
    public long totalBytes = 0L;
    public boolean ready = false;
    public boolean ttsActive = false;
}
