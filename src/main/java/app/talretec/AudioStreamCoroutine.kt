/*
 * Reads audio from an AudioRecord in packets of settings.packetSizeBytes and passes each packet,
 * tagged with sessionId, to TalreTecSdk.writeSimultaneousAudio, waiting packetIntervalMs between
 * reads. The loop continues while the coroutine is active, interpretation is running and it is not
 * paused. A failed write or a negative read result is reported through interpretationListener and
 * ends the loop.
 */
package app.talretec

import android.media.AudioRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.audioStreamCoroutine(
    settings: InterpretationConfig,
    recorder: AudioRecord,
    sessionId: String
) {
    val buffer = ByteArray(settings.packetSizeBytes)
    // These flags are checked again before every packet, so stopping or pausing takes effect after
    // the current delay.
    while (isActive && TalreTecSdk.interpretationRunning && !TalreTecSdk.interpretationPaused) {
        val bytesRead = recorder.read(buffer, 0, buffer.size)
        if (bytesRead > 0) {
            // The buffer is reused by the next read, so each packet gets its own array; a short
            // read is trimmed, for example 320 bytes read into a 640-byte buffer gives a 320-byte
            // packet.
            val audioData = if (bytesRead == buffer.size) {
                buffer.copyOf()
            } else {
                buffer.copyOf(bytesRead)
            }
            val wrote = TalreTecSdk.writeSimultaneousAudio(audioData, false, sessionId)
            if (!wrote) {
                TalreTecSdk.interpretationListener?.onError(
                    "writeSimultaneousInterpretationAudio failed"
                )
                break
            }
        } else if (bytesRead < 0) {
            TalreTecSdk.interpretationListener?.onError("AudioRecord read failed: $bytesRead")
            break
        }
        // A read of zero bytes skips sending and reaches this delay, then the loop retries.
        delay(settings.packetIntervalMs.toLong())
    }
}
