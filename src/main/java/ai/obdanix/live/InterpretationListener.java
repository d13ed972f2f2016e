/*
 * Receives per-segment interpretation callbacks, where the int parameters carry a segment index;
 * only onResult, which gets the combined SegmentResult, and onError must be implemented, and the
 * other hooks do nothing by default.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

/**
 * Segment-level interpretation callbacks.
 */
public interface InterpretationListener {

    default void onRecognition(TranscriptionResult2 result) {}

    default void onTranslationUpdate(int index, AudioChunk2 event) {}

    default void onTranslation(int index, TranslationResult translation) {}

    default void onSynthesis(int index, AudioSequence synthesis) {}

    void onResult(SegmentResult segmentResult);

    default void onRecognitionUpdate(int index, TranscriptionResult2 result) {}

    default void onComplete() {}

    void onError(Throwable error);

}
