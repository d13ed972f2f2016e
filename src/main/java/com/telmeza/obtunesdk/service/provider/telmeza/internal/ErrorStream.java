package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import sdk.api.AudioStream;
import sdk.api.StreamHandle;
import java.util.Map;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.live.VoiceTranslateConfig;
import ai.obdanix.live.VoiceTranslateSession;

/**
 * Inert handle returned when a call cannot be started. Every operation is ignored; it always
 * reports itself as finished and closed.
 */
public final class ErrorStream implements StreamHandle, RealtimeSession, VoiceTranslateSession, AudioStream {

    /**
     * Shared instances, so a failed start allocates nothing. All three answer every overridden
     * method in the same way.
     */
    public static final ErrorStream STATE_IDLE   = new ErrorStream(0);
    public static final ErrorStream STATE_ACTIVE = new ErrorStream(1);
    public static final ErrorStream STATE_CLOSED = new ErrorStream(2);

    public final int mode;

    public ErrorStream(int mode) {
        this.mode = mode;
    }

    /**
     * cancel and close may be called any number of times; nothing is held, so there is nothing to
     * release.
     */
    @Override public void cancel() { }

    @Override
    public void close() {
    }

    /**
     * isActive false, isClosed true and isConnected false together describe a handle that has
     * already ended, so status checks see no live session.
     */
    @Override public boolean isActive() {
        return false;
    }

    @Override public boolean isClosed() {
        return true;
    }

    @Override public boolean isConnected() {
        return false;
    }

    @Override public int getEventCount() {
        return 0;
    }

    /**
     * No session was ever created, so the id is an empty string rather than null.
     */
    @Override public String getSessionId() { return ""; }

    @Override
    public void sendAudio(byte[] pcm16k) {
    }

    /**
     * The buffer and range are discarded without bounds checks, so any offset and length are
     * accepted.
     */
    @Override
    public void sendAudioRange(byte[] pcm16k, int offset, int len) {
    }

    @Override
    public void finishAudio() {
    }

    @Override
    public boolean isResponding() {
        return false;
    }

    @Override
    public void sendParams(Map<String, Object> params) {
    }

    @Override
    public void sendMedia(byte[] data, String mime, String fileName) { }

    @Override
    public void configure(SessionConfig cfg) {
    }

    @Override
    public void setModel(String model) {
    }

    @Override
    public void setVoice(String voice) {
    }

    @Override
    public void updateConfig(VoiceTranslateConfig patch) {
    }

    private void skipConnect() { }
    private void skipStart() { }
    private void skipStop() { }
    private void skipFinish() { }
    private void skipFlush() { }
    private void skipReset() { }
    private void skipAudioRange(int offset, int length, byte[] data) { }
    private void skipAudio(byte[] data) { }
    private void skipWrite(int offset, int length, byte[] data) { }
    private void skipMedia(byte[] data) { }
    private void skipParams(Map<String, Object> params) { }
    private void skipOptions(Map<String, Object> options) { }
    private void skipPause() { }
    private void skipResume() { }
    private void skipCancel() { }
    private void skipClose() { }
    private void skipFrame(int offset, int length, byte[] data) { }
    private void skipChunk(int offset, int length, byte[] data) { }

    /**
     * Lifecycle calls can come in any order and any number of times, since no state changes.
     */
    @Override public void start() { }
    @Override public void stop()  { }
    @Override public void finish(){ }

    @Override public void write(byte[] data, int off, int len) {
    }

    @Override public void updateFlags(Boolean vad, Boolean partial, Boolean tts) { }
    @Override public void finishAudioForWithFlag(String appId, boolean wantAffective) { }
    @Override public void finishAudioFor(String appId) { }
    @Override public void sendToolOutput(String callId, String output) { }
    @Override public void sendDocumentAs(byte[] data, String mime, String fileName, String label) { }
}
