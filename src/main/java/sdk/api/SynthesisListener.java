/*
 * Receives a synthesis start header, audio chunks, or an error; the start handler may throw
 * OpusException and the audio handler IOException.
 */
package sdk.api;

import io.github.jaredmdobson.concentus.OpusException;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;

import java.io.IOException;

public interface SynthesisListener {
    void onSynthesisStart(AudioChunk2 header) throws OpusException;

    void onAudio(AudioSequence chunk) throws IOException;

    void onError(Throwable throwable);
}
