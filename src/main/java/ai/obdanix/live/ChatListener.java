/*
 * Receives callbacks from a live chat session, from open and configuration through audio chunks,
 * text, metadata and tool events to completion, cancel, pause, resume and retry. Every callback
 * except onError has an empty default, so implementers override only what they need. Because
 * onError is the single abstract method, a lambda can implement the interface.
 */
package ai.obdanix.live;

import java.io.IOException;

import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import io.github.jaredmdobson.concentus.OpusException;

public interface ChatListener {

  default void onOpen() {
  }

  /**
   * These defaults declare checked exceptions, so overrides may throw OpusException or
   * IOException.
   */
  default void onConfigure(AudioChunk2 request) throws OpusException {
  }

  default void onChunk(AudioSequence chunk) throws IOException {
  }

  default void onComplete() {
  }

  default void onCancel() {
  }

  default void onPause() {
  }

  default void onResume() {
  }

  default void onRetry() {
  }

  default void onText(String text) {
  }

  default void onMetadata(RecognitionIntent response) {
  }

  default void onFrame(ToolOutputEvent frame) {
  }

  default void onToolCall(BotMessageEvent state) {
  }

  default void onUsage(ContextSettings message) {
  }

  default void onStreamEnd(TranscriptEvent resp) {
  }

  default void onStreamStart(TranscriptEvent resp) {
  }

  default void onWarning(FunctionCallEvent warning) {
  }

  void onError(Throwable error);
}
