/*
 * Processes one microphone chunk for a voice-translate session on a worker thread and replies on
 * the main handler. The chunk is handled only if its generation is still current and the
 * controller still holds the same open session. It then goes through near-end echo cancellation
 * when the controller's AEC flag is set, is recorded for debugging and is sent to the session.
 * Success, failure and a stale session each post a different reply, and exactly one reply is
 * posted per run.
 */
package app.speech;

import android.os.Handler;
import android.util.Log;

import ai.obdanix.live.VoiceTranslateSession;

public final class AecNearSendTask implements Runnable {
    public final io.flutter.plugin.common.MethodChannel.Result callback;
    public final byte[] chunk;
    public final VoiceTranslateController controller;
    public final long generation;
    public final VoiceTranslateSession stream;

    public AecNearSendTask(VoiceTranslateController controller, long generation, VoiceTranslateSession stream, byte[] chunk, io.flutter.plugin.common.MethodChannel.Result callback) {
        this.controller = controller;
        this.generation = generation;
        this.stream = stream;
        this.chunk = chunk;
        this.callback = callback;
    }

    @Override
    public final void run() {
        VoiceTranslateController controller = this.controller;
        boolean current = controller.isCurrentSession(this.generation);
        ObtuneAudioController playback = controller.playback;
        Handler mainHandler = controller.mainHandler;
        io.flutter.plugin.common.MethodChannel.Result callback = this.callback;
        if (current) {
            VoiceTranslateSession session = controller.session;
            VoiceTranslateSession stream = this.stream;
            if (session == stream && !stream.isClosed()) {
                try {
                    byte[] chunk = this.chunk;
                    byte[] processed;
                    // This is the controller's flag, not the playback object's flag that gates
                    // far-end enqueueing.
                    if (controller.aecEnabled) {
                        processed = playback.processNearEnd(chunk);
                    } else {
                        processed = chunk;
                    }

                    if (controller.aecEnabled) {
                        int index = controller.chunkIndex + 1;
                        controller.chunkIndex = index;
                        // elapsedMs grows by the processed byte count, not by a duration.
                        controller.elapsedMs += (long) processed.length;
                        // Logs chunks 1 to 3 and then every 50th chunk.
                        if (index <= 3 || index % 50 == 0) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("hardware AEC near chunk=");
                            builder.append(index);
                            builder.append(" inBytes=");
                            builder.append(chunk.length);
                            builder.append(" outBytes=");
                            builder.append(processed.length);
                            builder.append(" state=");
                            builder.append(playback.aec.getState().name());
                            Log.i("VoiceTranslateController", builder.toString());
                        }
                    }

                    // The raw chunk is passed alongside the processed one only when AEC ran;
                    // otherwise null is passed.
                    controller.recognitionState.appendAudio(processed, (!controller.aecEnabled ? null : chunk));
                    stream.sendAudio(processed);
                    mainHandler.post(new ResultCallbackRunnable(3, callback));
                } catch (Throwable e) {
                    Log.e("VoiceTranslateController", "hardware AEC near send failed", e);
                    // Any throwable from processing, recording or sending is logged and reported
                    // through the callback instead of escaping the task.
                    mainHandler.post(new ErrorReporter(callback, e, 7));
                }
                // Returning here keeps the stale-session reply below from also being posted.
                return;
            }
        }
        mainHandler.post(new ResultCallbackRunnable(2, callback));
    }
}
