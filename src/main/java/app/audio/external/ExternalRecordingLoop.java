/*
 * Runs the external recorder's read loop in a coroutine, reading bytes from an AudioRecord and
 * emitting each chunk as onExternalRecorderData while the bridge's externalRecording flag stays
 * true. A negative read or a thrown exception emits onExternalRecorderError and ends the loop.
 * However the loop ends, it clears the bridge's recordingJob and calls stopExternalRecorder.
 */
package app.audio.external;

import android.media.AudioRecord;
import android.util.Log;

import java.util.Arrays;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ExternalRecordingLoop extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int bufferSize;
    public final AudioRecord recorder;
    public final ExternalAudioBridge plugin;

    public ExternalRecordingLoop(final ExternalAudioBridge sdkPlugin, final int bufferSize, final AudioRecord recorder, Continuation continuation) {
        super(2, continuation);
        this.plugin = sdkPlugin;
        this.bufferSize = bufferSize;
        this.recorder = recorder;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // The coroutine scope argument is not kept; only the bridge, buffer size and recorder
        // carry over to the new instance.
        return new ExternalRecordingLoop(this.plugin, this.bufferSize, this.recorder, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ExternalRecordingLoop) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        Object coroutine_suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        try {
            // The flag is checked before each read, so clearing it stops the loop once the read in
            // progress returns.
            while (this.plugin.externalRecording) {
                try {
                    // A new array each pass means no array that was already emitted is refilled by
                    // a later read.
                    byte[] buffer = new byte[this.bufferSize];
                    int read = this.recorder.read(buffer, 0, buffer.length);
                    if (read <= 0) {
                        // A read of zero bytes simply retries; negative values are errors
                        if (read != 0) {
                            String message = "AudioRecord read error: " + read;
                            this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("message", message)), "onExternalRecorderError");
                            break;
                        }
                    } else {
                        // Short reads are trimmed: with bufferSize 4096 and a read of 1000, a
                        // 1000-byte copy is emitted, while a full read emits the buffer as is.
                        if (read != buffer.length) {
                            buffer = Arrays.copyOf(buffer, read);
                        }
                        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("bytes", buffer)), "onExternalRecorderData");
                    }
                } catch (Exception exc) {
                    Log.e("PrilaZaSdkPlugin", "External recorder read error", exc);
                    ExternalAudioBridge sdkPlugin = this.plugin;
                    String message2 = exc.getMessage();
                    // A null exception message falls back to a fixed text, so the error event
                    // always carries a message.
                    if (message2 == null) {
                        message2 = "External recorder error";
                    }
                    sdkPlugin.emitEvent(MapsKt.mapOf(new Pair<>("message", message2)), "onExternalRecorderError");
                    break;
                }
            }
            return Unit.INSTANCE;
        } finally {
            // Runs on every exit path, including both error breaks and a normal end when the flag
            // is cleared.
            this.plugin.recordingJob = null;
            this.plugin.stopExternalRecorder();
        }
    }
}
