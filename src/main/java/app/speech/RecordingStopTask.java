/*
 * Runs one of two jobs chosen by taskType. Type 0 ends an external recording on the current
 * session: it marks the debug recorder stopped, sends the requested tail of silence to the
 * session, calls start on it and posts a reply. A stale session and a failure each post their own
 * distinct reply. Type 1 stores the completion time of an audio frame send on a session of a
 * different type and writes a verbose log line with the frame's times, sequence number, record id
 * and size.
 */
package app.speech;

import android.os.Handler;
import android.util.Log;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateSession;

public final class RecordingStopTask implements Runnable {
    public final int taskType;
    public final Object controller;
    /**
     * Holds the session generation for type 0, where it is passed to isCurrentSession, and the
     * frame's generation time in milliseconds for type 1.
     */
    public final long timestampMs;
    public final Object stream;
    /**
     * Holds the silence length in milliseconds for type 0 and the frame sequence number for type
     * 1.
     */
    public final int tailMs;
    public final Object callback;

    public RecordingStopTask(VoiceTranslateController controller, long timestampMs, ai.obdanix.live.VoiceTranslateSession stream, int tailMs, io.flutter.plugin.common.MethodChannel.Result callback) {
        this.taskType = 0;
        this.controller = controller;
        this.timestampMs = timestampMs;
        this.stream = stream;
        this.tailMs = tailMs;
        this.callback = callback;
    }

    public RecordingStopTask(VoiceTranslateSession session, long generatedMs, int seq, String recordId, byte[] frame) {
        this.taskType = 1;
        this.controller = session;
        this.timestampMs = generatedMs;
        this.tailMs = seq;
        this.stream = recordId;
        this.callback = frame;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                VoiceTranslateController controller = (VoiceTranslateController) this.controller;
                long timestampMs = this.timestampMs;
                ai.obdanix.live.VoiceTranslateSession stream = (ai.obdanix.live.VoiceTranslateSession) this.stream;
                int tailMs = this.tailMs;
                io.flutter.plugin.common.MethodChannel.Result callback = (io.flutter.plugin.common.MethodChannel.Result) this.callback;
                boolean current = controller.isCurrentSession(timestampMs);
                Handler mainHandler = controller.mainHandler;
                if (current && controller.session == stream && !stream.isClosed()) {
                    try {
                        AsrDebugRecorder.onRecordingStopped(controller.recognitionState);
                        // Trailing silence, sent in pieces of at most 100 ms.
                        if (tailMs > 0) {
                            int min;
                            for (; tailMs > 0; tailMs -= min) {
                                min = Math.min(tailMs, 100);
                                // Each piece is 3200 bytes per 100 ms, which is 32 bytes per
                                // millisecond; for example, tailMs 250 is sent as 100, 100 and 50
                                // ms pieces of 3200, 3200 and 1600 bytes.
                                stream.sendAudio(new byte[3200 * min / 100]);
                            }
                        }
                        // start is called only after all of the silence has been sent, and a throw
                        // from any step is caught below.
                        stream.start();
                        mainHandler.post(new ResultCallbackRunnable(6, callback));
                    } catch (Throwable e) {
                        Log.e("VoiceTranslateController", "hardware external recording stop failed", e);
                        mainHandler.post(new ErrorReporter(callback, e, 6));
                    }
                } else {
                    // For a stale generation or a replaced or closed session, no audio is sent.
                    mainHandler.post(new ResultCallbackRunnable(5, callback));
                }
                return;
            }
            default: {
                VoiceTranslateSession session = (VoiceTranslateSession) this.controller;
                long generatedMs = this.timestampMs;
                int seq = this.tailMs;
                String recordId = (String) this.stream;
                byte[] frame = (byte[]) this.callback;
                // lastSendMs is set to the same wall-clock time that is logged.
                long now = session.lastSendMs = System.currentTimeMillis();
                session.host.log
                        .v(new StringBuilder("voice_translate audio_frame_send_completed ts_ms=").append(now).append(" generated_ts_ms=")
                        .append(generatedMs).append(" seq=").append(seq).append(" record=").append(recordId == null ? "" : recordId)
                        .append(" bytes=").append(frame.length).toString());
                return;
            }
        }
    }
}
