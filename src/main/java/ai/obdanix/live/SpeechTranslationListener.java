/*
 * Receives callbacks for one speech translation: the intermediate recognition, translation and
 * synthesis hooks do nothing by default, while the combined result and errors must be handled.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

/**
 * Callbacks for speech translation results.
 */
public interface SpeechTranslationListener {

    default void onRecognition(TranscriptionResult2 result) {}

    default void onTranslationUpdate(AudioChunk2 event) {}

    default void onSynthesis(AudioSequence synthesis) {}

    void onResult(SpeechTranslationResult result);

    default void onRecognitionUpdate(TranscriptionResult2 result) {}

    default void onTranslation(TranslationResult translation) {}

    void onError(Throwable error);
}
