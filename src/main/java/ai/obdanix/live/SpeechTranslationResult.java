/*
 * Holds the recognition, translation and synthesis results of one speech translation, none of
 * which may be null.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

public final class SpeechTranslationResult {
    private final TranscriptionResult2 recognition;
    private final TranslationResult translation;
    private final AudioSequence synthesis;

    /**
     * Each null argument throws IllegalArgumentException naming it, checked in recognition,
     * translation, synthesis order, so only the first missing one is reported; the results are
     * stored as given.
     */
    public SpeechTranslationResult(TranscriptionResult2 recognitionResult, TranslationResult translationResult, AudioSequence synthesisResult) {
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

    public AudioSequence getSynthesis() {
        return synthesis;
    }

    public TranslationResult getTranslation() {
        return translation;
    }
}
