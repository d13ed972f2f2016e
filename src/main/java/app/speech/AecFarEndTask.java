/*
 * Feeds one chunk of far-end (playback) audio toward echo cancellation and answers the caller.
 * When timing values are present, run first derives an effective playback latency and pushes it to
 * the controller's playback object. For 16 kHz mono chunks, it then mirrors the bytes into the
 * current debug round's far reference, padded to the near-audio length. It enqueues the bytes to
 * the canceller when that is enabled, bumps the controller's far-chunk counters, logs sparsely and
 * posts the reply to the main handler. The debug step locks the recognition recorder, the same
 * lock the timeline re-anchor task uses on that buffer.
 */
package app.speech;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public final class AecFarEndTask implements Runnable {
    /**
     * Latency in milliseconds before timing adjustments; the latency update is skipped when this
     * is null.
     */
    public final Integer baseLatencyMs;
    public final io.flutter.plugin.common.MethodChannel.Result callback;
    public final int channels;
    public final VoiceTranslateController controller;
    /**
     * Event time in microseconds, compared against System.nanoTime() / 1000, so the age is only
     * meaningful when it comes from that same monotonic clock.
     */
    public final Long eventTimeUs;
    public final byte[] farEndBytes;
    public final boolean hasTiming;
    public final int sampleRate;
    /**
     * Planned play time in microseconds on the same clock; it is only used when it is not earlier
     * than eventTimeUs.
     */
    public final Long scheduleTimeUs;

    public AecFarEndTask(boolean hasTiming, Long eventTimeUs, Integer baseLatencyMs, Long scheduleTimeUs, VoiceTranslateController controller, int sampleRate, int channels, byte[] farEndBytes, io.flutter.plugin.common.MethodChannel.Result callback) {
        this.hasTiming = hasTiming;
        this.eventTimeUs = eventTimeUs;
        this.baseLatencyMs = baseLatencyMs;
        this.scheduleTimeUs = scheduleTimeUs;
        this.controller = controller;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.farEndBytes = farEndBytes;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            boolean hasTiming = this.hasTiming;
            Long eventTimeUs = this.eventTimeUs;
            Integer baseLatencyMs = this.baseLatencyMs;
            Long scheduleTimeUs = this.scheduleTimeUs;
            VoiceTranslateController controller = this.controller;
            int sampleRate = this.sampleRate;
            int channels = this.channels;
            byte[] farEndBytes = this.farEndBytes;
            io.flutter.plugin.common.MethodChannel.Result callback = this.callback;
            boolean enqueued = false;
            // The latency update needs timing flagged, both values present and a positive event
            // time; otherwise this block is skipped and the chunk is still processed below.
            if (hasTiming && eventTimeUs != null && eventTimeUs > 0L && baseLatencyMs != null) {
                long nowUs = System.nanoTime() / 1000L;
                int eventAgeMs;
                // An event stamped in the future counts as age 0 rather than a negative age.
                if (nowUs >= eventTimeUs) {
                    eventAgeMs = (int) app.core.MathUtil.coerceMillis((nowUs - eventTimeUs) / 1000L);
                } else {
                    eventAgeMs = 0;
                }
                int scheduleAheadMs;
                // A missing schedule time, or one earlier than the event, gives no lead time.
                if (scheduleTimeUs != null && scheduleTimeUs >= eventTimeUs) {
                    scheduleAheadMs = (int) app.core.MathUtil.coerceMillis((scheduleTimeUs - eventTimeUs) / 1000L);
                } else {
                    scheduleAheadMs = 0;
                }
                // Example: base 120 ms, schedule 50 ms after the event and event 30 ms old gives
                // 120 + 50 − 30 = 140 ms; a sum below 0 becomes 0, and one above 1000 becomes
                // 1000.
                int effectiveLatencyMs = app.core.MathUtil.clamp(baseLatencyMs.intValue() + scheduleAheadMs - eventAgeMs, 0, 1000);
                // The returned flag is only logged, and a false result does not stop the enqueue
                // below.
                boolean updated = controller.playback.updatePlaybackLatency(effectiveLatencyMs);
                StringBuilder builder = new StringBuilder("hardware AEC accepted timeline timing baseLatencyMs=");
                builder.append(baseLatencyMs);
                builder.append(" eventAgeMs=");
                builder.append(eventAgeMs);
                builder.append(" scheduleAheadMs=");
                builder.append(scheduleAheadMs).append(" effectiveLatencyMs=").append(effectiveLatencyMs).append(" updated=");
                Log.i("VoiceTranslateController", builder.append(updated).toString());
            }

            // Only 16 kHz mono chunks are copied into the debug recording; other formats still
            // reach the canceller below.
            if (sampleRate == 16000 && channels == 1) {
                AsrDebugRecorder recorder = controller.recognitionState;
                // Holding the recorder's monitor keeps the far buffer and the near byte count
                // consistent with the re-anchor task, which pads or trims the same buffer under
                // this lock.
                synchronized (recorder) {
                    if (recorder.enabled && farEndBytes.length != 0) {
                        DebugRound round = (DebugRound) recorder.currentRecord;
                        if (round != null) {
                            int nearBytes = AsrDebugRecorder.recordedAudioBytes(round);
                            ByteArrayOutputStream farAudio = round.farAudio;
                            if (farAudio != null) {
                                // Pad the far reference with silence up to the near audio length before appending.
                                int padding = Math.max(farAudio.size(), nearBytes) - farAudio.size();
                                byte[] silence = new byte[8192];
                                int min;
                                for (; padding > 0; padding -= min) {
                                    min = Math.min(padding, 8192);
                                    farAudio.write(silence, 0, min);
                                }
                                farAudio.write(farEndBytes);
                                round.hasFarReference = true;
                            }
                        }
                    }
                }
            }

            ObtuneAudioController playback = controller.playback;
            // This checks the playback object's own AEC flag and needs a non-empty chunk;
            // otherwise enqueued stays false.
            if (playback.aecEnabled && farEndBytes.length != 0) {
                Object result;
                try {
                    playback.aec.enqueueFarEnd(farEndBytes, sampleRate, channels);
                    result = Boolean.TRUE;
                } catch (Throwable e) {
                    result = kotlin.ResultKt.createFailure(e);
                }
                // Any throwable from enqueueFarEnd is logged and turned into false, so it never
                // skips the counters or the reply below.
                Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                if (failure != null) {
                    Log.e("ObtuneAudioController", "AEC far-end enqueue failed", failure);
                    result = Boolean.FALSE;
                }
                enqueued = (Boolean) result;
            }

            // The counters advance for every chunk, including empty ones and ones that were not
            // enqueued.
            int chunkCount = controller.chunkCount + 1;
            controller.chunkCount = chunkCount;
            long totalBytes = controller.totalBytes += (long) farEndBytes.length;
            // Logs chunks 1 to 3 and then every 20th chunk (20, 40, …).
            if (chunkCount <= 3 || chunkCount % 20 == 0) {
                int length = farEndBytes.length;
                String state = controller.playback.aec.getState().name();
                Log.i("VoiceTranslateController",
                        new StringBuilder("hardware AEC far chunk=").append(chunkCount).append(" bytes=").append(length).append(" totalBytes=").append(totalBytes)
                        .append(" sampleRate=").append(sampleRate).append(" channels=").append(channels).append(" enqueued=").append(enqueued)
                        .append(" state=").append(state).toString());
            }

            // The reply is posted to the main handler, so the result object is answered on that
            // thread.
            controller.mainHandler.post(new ResultCallbackRunnable(4, callback));
        } catch (Throwable e) {
            // Anything thrown earlier, such as by the latency update or the debug write, is
            // rethrown unchanged, and no reply is posted.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
