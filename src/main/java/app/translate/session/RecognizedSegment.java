/*
 * Immutable pair of a sequence number and its recognition result, held in ActiveRequest.pending
 * before translation and synthesis.
 */
package app.translate.session;

import ai.obdanix.protocol.TranscriptionResult2;

/**
 * Recognition output buffered for translation/TTS.
 */
public final class RecognizedSegment {
    public final int sequence;
    public final TranscriptionResult2 recognition;
    public RecognizedSegment(int sequence, TranscriptionResult2 recognition) {
        this.sequence = sequence;
        this.recognition = recognition;
    }
}
