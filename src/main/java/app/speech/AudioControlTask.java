/*
 * Runs one of three unrelated jobs chosen by taskType, with the generic fields reused by each job.
 * Type 0 realigns the far-end timeline after a playback gap: it trims or pads the debug far
 * reference under the recorder lock, asks the canceller to re-anchor, logs the controller's far
 * and near counters and posts a reply. Type 1 completes a pending record start on a session if it
 * is still the same live recording, runs any deferred stop and shuts down the given executor. Any
 * other type writes a record through the history database helper.
 */
package app.speech;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateProvider;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateSession;
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class AudioControlTask implements Runnable {
    public final int taskType;
    public final Object owner;
    public final Object callback;
    public final int playbackGapMs;
    public final String reason;

    /**
     * This is the constructor that builds the history-update job, and it fixes taskType to 2.
     */
    public AudioControlTask(HistoryRecordDbHelper helper, BluetoothDevice device, int playbackGapMs, String reason) {
        this.taskType = 2;
        this.owner = helper;
        this.callback = device;
        this.playbackGapMs = playbackGapMs;
        this.reason = reason;
    }

    /**
     * taskType selects the branch in run; any value other than 0 or 1 takes the default branch,
     * which casts owner and callback to the helper and device types and throws ClassCastException
     * for other objects.
     */
    public AudioControlTask(Object owner, int playbackGapMs, String reason, Object callback, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.playbackGapMs = playbackGapMs;
        this.reason = reason;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            switch (this.taskType) {
                case 0: {
                    VoiceTranslateController controller = (VoiceTranslateController) this.owner;
                    int gapMs = this.playbackGapMs;
                    String reason = this.reason;
                    io.flutter.plugin.common.MethodChannel.Result callback = (io.flutter.plugin.common.MethodChannel.Result) this.callback;
                    AsrDebugRecorder recorder = controller.recognitionState;
                    synchronized (recorder) {
                        DebugRound round = (DebugRound) recorder.currentRecord;
                        if (round != null) {
                            ByteArrayOutputStream farAudio = round.farAudio;
                            if (farAudio != null) {
                                int nearBytes = AsrDebugRecorder.recordedAudioBytes(round);
                                // Far reference only slightly ahead of the near audio: cut it back to the near length.
                                // Otherwise pad it with silence for the playback gap.
                                if (Math.max(0, farAudio.size() - nearBytes) < 512) {
                                    // Example: near 10000 bytes and far 10300 bytes give an excess
                                    // of 300, which is under 512, so far is cut to 10000; when far
                                    // is not longer than near, nothing changes and no padding is
                                    // added.
                                    if (farAudio.size() > nearBytes) {
                                        byte[] bytes = farAudio.toByteArray();
                                        byte[] trimmed = Arrays.copyOf(bytes, nearBytes);
                                        // ByteArrayOutputStream cannot be truncated, so a new
                                        // buffer holding only the first nearBytes bytes replaces
                                        // the old one.
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream(trimmed.length);
                                        stream.write(trimmed);
                                        round.farAudio = stream;
                                    }
                                } else {
                                    // Padding is 32 bytes per millisecond of gap, with the gap
                                    // clamped to 0–1000 ms; for example, 250 ms gives 8000 bytes
                                    // written in pieces of up to 8192, and a gap of 0 or less adds
                                    // nothing.
                                    int padding = app.core.MathUtil.clamp(gapMs, 0, 1000) * 32;
                                    byte[] silence = new byte[8192];
                                    int min;
                                    for (; padding > 0; padding -= min) {
                                        min = Math.min(padding, 8192);
                                        farAudio.write(silence, 0, min);
                                    }
                                }
                            }
                        }
                    }
                    ObtuneAudioController playback = controller.playback;
                    if (playback.aecEnabled) {
                        Object result;
                        try {
                            // The canceller gets the unclamped gap, unlike the debug padding
                            // above.
                            playback.aec.reanchorFarTimeline(gapMs);
                            result = kotlin.Unit.INSTANCE;
                        } catch (Throwable e) {
                            result = kotlin.ResultKt.createFailure(e);
                        }
                        // A re-anchor failure is only logged, and the summary log and reply below
                        // still run.
                        Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                        if (failure != null) {
                            Log.e("ObtuneAudioController", "AEC far timeline re-anchor failed reason=".concat(reason),
                                    failure);
                        }
                    }
                    Log.i("VoiceTranslateController",
                            "hardware AEC timeline re-anchored reason=" + reason + " playbackGapMs=" + gapMs
                            + " farChunks=" + controller.chunkCount + " farBytes=" + controller.totalBytes
                            + " nearChunks=" + controller.chunkIndex + " nearBytes=" + controller.elapsedMs);
                    // The reply is posted even when there was no debug round or the re-anchor
                    // failed.
                    controller.mainHandler.post(new ResultCallbackRunnable(0, callback));
                    return;
                }
                case 1: {
                    VoiceTranslateSession session = (VoiceTranslateSession) this.owner;
                    int recordSeq = this.playbackGapMs;
                    String recordId = this.reason;
                    ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) this.callback;
                    // All four checks must pass, so a trigger for a closed, stopped or different
                    // recording does nothing except shut the executor down.
                    if (!session.closed.get() && session.recording.get() && recordSeq == session.recordSeq.get()
                            && Objects.equals(session.recordId, recordId)) {
                        // The session is marked ready before the PCM flush and the listener call.
                        session.recordStartReady = true;
                        session.flushPcm(1, false);
                        session.host.log
                                .info(new StringBuilder("voice_translate record_start_ready record=")
                                .append(recordId == null ? "" : recordId).append(" pending_stop=")
                                .append(session.stopDeferred).toString());
                        // A null record id reaches the listener as an empty string.
                        session.listener.onReadyWithId(recordId == null ? "" : recordId);
                        // A stop requested before readiness was deferred; the flag is cleared
                        // first and the stop is then performed.
                        if (session.stopDeferred) {
                            session.stopDeferred = false;
                            session.stopRecord(true, true);
                        }
                        executor.shutdownNow();
                    } else {
                        executor.shutdownNow();
                    }
                    return;
                }
                default:
                    // Here playbackGapMs and reason carry the int and string arguments of the
                    // record update.
                    HistoryRecordDbHelper.updateRecord((HistoryRecordDbHelper) this.owner, (BluetoothDevice) this.callback,
                            this.playbackGapMs, this.reason);
                    return;
            }
        } catch (Throwable e) {
            // Any throwable from the chosen job is rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
