/*
 * Holds one segment's index together with its recognition, translation and synthesis results, all
 * three of which must be non-null.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

public final class SegmentResult {
    private final int index;
    private final TranscriptionResult2 recognition;
    private final TranslationResult translation;
    private final AudioSequence synthesis;

    /**
     * The index is stored without a range check, so zero or negative values are accepted; each
     * null result throws IllegalArgumentException naming that argument, checked in recognition,
     * translation, synthesis order.
     */
    public SegmentResult(int index, TranscriptionResult2 recognitionResult, TranslationResult translationResult, AudioSequence synthesisResult) {
        this.index = index;
        if (recognitionResult == null) {
            throw new IllegalArgumentException("recognitionResult cannot be null");
        }
        if (translationResult == null) {
            throw new IllegalArgumentException("translationResult cannot be null");
        }
        if (synthesisResult == null) {
            throw new IllegalArgumentException("synthesisResult cannot be null");
        }
        this.recognition = recognitionResult;
        this.translation = translationResult;
        this.synthesis = synthesisResult;
    }

    public TranscriptionResult2 getRecognition() {
        return recognition;
    }

    public int getIndex() {
        return index;
    }

    public AudioSequence getSynthesis() {
        return synthesis;
    }

    public TranslationResult getTranslation() {
        return translation;
    }
}
