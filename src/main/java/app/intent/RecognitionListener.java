/*
 * Callback contract for a recognition session. Every method has an empty default except onError,
 * so onError is the single abstract method, and a lambda for it gives a full listener that ignores
 * all other events.
 */
package app.intent;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;

import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.ContextSettings;
import ai.obdanix.live.RecognitionIntent;
import ai.obdanix.live.ToolOutputEvent;
import ai.obdanix.live.TranscriptEvent;

public interface RecognitionListener {
    default void onListening() {
    }

    default void onAudioBuffer(AudioChunk2 bytes) {
    }

    default void onSegment(AudioSequence sequence) {
    }

    default void onSilence() {
    }

    default void onEnd() {
    }

    default void onPause() {
    }

    default void onResume() {
    }

    default void onCancel() {
    }

    default void onText(String text) {
    }

    default void onIntent(RecognitionIntent event) {
    }

    default void onRawEvent(ToolOutputEvent event) {
    }

    default void onScore(BotMessageEvent event) {
    }

    default void onAudioChunk(ContextSettings split) {
    }

    default void onResult(TranscriptEvent event) {
    }

    default void onFinalResult(TranscriptEvent event) {
    }

    /**
     * Implementations must supply this one, so no listener compiles without deciding how failures
     * are handled.
     */
    void onError(Throwable throwable);

    default void onComplete(AlarmIntent intent) {
    }
}
