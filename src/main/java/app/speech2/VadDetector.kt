package app.speech2

import android.content.Context
import kotlin.math.sqrt

/**
 * Energy voice detection over 16-bit little-endian PCM: a frame counts as speech when its RMS
 * level passes a threshold set by [sensitivity] (0-100, higher hears quieter speech); after speech,
 * frames stay "speech" for [timeout] ms of hangover.
 */
class VadDetector(context: Context?, private val sensitivity: Int, private val timeout: Int) {
    private var lastSpeechAt = 0L

    private val threshold: Double get() = 3000.0 * (100 - sensitivity.coerceIn(0, 100)) / 100.0 + 100.0

    fun detect(pcm: ByteArray): Boolean {
        var sum = 0.0
        val samples = pcm.size / 2
        if (samples == 0) return false
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s
        }
        val now = System.currentTimeMillis()
        if (sqrt(sum / samples) >= threshold) {
            lastSpeechAt = now
            return true
        }
        return lastSpeechAt != 0L && now - lastSpeechAt < timeout
    }

    fun reset() {
        lastSpeechAt = 0L
    }
}
