package com.telmeza.obtunesdk.audio.aec

import android.content.Context

import kotlin.math.sqrt

/**
 * Judges the device's hardware echo cancellation from the two PCM streams: the far-end
 * (playback) stream and the near-end (microphone) stream.
 *
 * Both streams are reduced to 10 ms RMS frames. While the far end is playing, the normalized
 * cross-correlation of the two loudness histories is sampled over mic delays of 0..MAX_LAG
 * frames; the best value of a playing stretch is kept once the far end has been silent for 0.5 s.
 *   - median > BAD_THRESHOLD  → playback leaks into the mic: [VERDICT_BAD]
 *   - median < GOOD_THRESHOLD → no leak: [VERDICT_GOOD]
 *   - between → undecided, unless forced; a forced decision splits at the midpoint.
 * The verdict is stored in shared preferences and reused from then on.
 */
class HardwareAecQualityProbe(
    private val context: Context,
    private val logger: AecLogger
) {
    companion object {
        const val VERDICT_BAD = "bad"
        const val VERDICT_GOOD = "good"

        private const val PREFS_NAME = "obtune_audio_aec_probe"
        private const val KEY_VERDICT = "hardware_aec_verdict"
        private const val KEY_MEDIAN = "hardware_aec_median"

        private const val SAMPLE_RATE_HZ = 16_000
        private const val FRAME_SIZE = 160 // 10 ms frames
        // 140 ms of far-end samples primed as silence
        private const val FAR_BUFFER_SIZE = SAMPLE_RATE_HZ * 14 / 100
        // 1.5 s of 10 ms RMS frames per stream
        private const val HISTORY_FRAMES = 150
        // largest mic delay checked, in 10 ms frames
        private const val MAX_LAG = 60

        // stored correlations needed before any verdict
        private const val MIN_SAMPLES = 4
        // stored correlations from which an undecided verdict is forced
        private const val MIN_CANDIDATES = 8
        private const val BAD_THRESHOLD = 0.45
        private const val GOOD_THRESHOLD = 0.3

        // far-end RMS over the history below this counts as silence
        private const val SILENCE_PEAK_THRESHOLD = 300.0

        fun storedVerdict(context: Context): String? =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_VERDICT, null)

        fun clearVerdict(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_VERDICT).remove(KEY_MEDIAN).apply()
        }
    }

    /**
     * Guards every buffer and counter. decided is volatile so the callbacks can return early
     * without the lock. It starts true when a verdict is stored, and clearVerdict does not reset
     * it on a live instance.
     */
    private val lock = Any()
    // 10 ms RMS histories of both streams, and the far-end samples not yet consumed
    private val farRms = ArrayDeque<Double>()
    private val nearRms = ArrayDeque<Double>()
    private val farSamples = ArrayDeque<Short>()
    private val correlations = mutableListOf<Double>()
    // running accumulators for the current near-end frame
    private var energySum = 0L
    private var sampleCount = 0
    // best correlation of the current playing stretch; -1 when none
    private var peakCorrelation = -1.0
    private var silentFrames = 0 // consecutive silent far-end frames
    private var loudFrames = 0 // non-silent far-end frames; throttles correlation

    // Read without the lock on the audio callbacks
    @Volatile
    var decided: Boolean = storedVerdict(context) != null
        private set

    init {
        primeFarBuffer()
    }

    private fun primeFarBuffer() {
        // 16000 * 14 / 100 = 2240 samples, 14 frames. Mic frames are therefore paired with far
        // frames from 140 ms earlier.
        repeat(FAR_BUFFER_SIZE) { farSamples.addLast(0) } // 140 ms silence
    }

    /**
     * The low byte is masked to 0..255 and the high byte keeps its sign; for example, bytes 0x00
     * 0x80 give -32768.
     */
    private fun readShortLe(bytes: ByteArray, offset: Int): Short =
        ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort()

    /** Feeds far-end (playback) PCM, 16-bit little-endian mono at 16 kHz. */
    fun onFarEnd(pcm16Mono16k: ByteArray) {
        if (decided) return
        synchronized(lock) {
            // Checked only at the start of a call. Running dry mid-stream yields zero far frames
            // until the next call.
            if (farSamples.size < FRAME_SIZE) {
                // far history ran dry: restart from the primed delay
                farSamples.clear()
                primeFarBuffer()
            }
            var offset = 0
            // An odd trailing byte is dropped and is not carried into the next call.
            while (offset + 1 < pcm16Mono16k.size) {
                farSamples.addLast(readShortLe(pcm16Mono16k, offset))
                offset += 2
            }
        }
    }

    /** Feeds near-end (microphone) PCM, 16-bit little-endian mono at 16 kHz. */
    fun onNearEnd(pcm16Mono16k: ByteArray) {
        if (decided) return
        synchronized(lock) {
            var offset = 0
            while (offset + 1 < pcm16Mono16k.size) {
                val sample = readShortLe(pcm16Mono16k, offset)
                // Long, because 160 * 32768² is about 1.7e11, which overflows Int. Partial frames
                // carry across calls.
                energySum += sample.toLong() * sample.toLong()
                sampleCount += 1
                if (sampleCount >= FRAME_SIZE) { // 10 ms frame complete → RMS
                    val rms = sqrt(energySum.toDouble() / sampleCount)
                    nearRms.addLast(rms)
                    if (nearRms.size > HISTORY_FRAMES) {
                        nearRms.removeFirst()
                    }
                    energySum = 0L
                    sampleCount = 0
                    // One far frame per near frame keeps both histories the same length and
                    // aligned frame for frame.
                    appendFarRms()
                    updateDetection()
                }
                offset += 2
            }
        }
    }

    /** Clears the far-end history and the current stretch, keeping stored correlations. */
    fun resetFarTimeline() {
        synchronized(lock) {
            farSamples.clear()
            farRms.clear()
            peakCorrelation = -1.0
            silentFrames = 0
            loudFrames = 0
            primeFarBuffer()
        }
    }

    // one far-end RMS frame per near-end frame; zero when no far samples are left
    private fun appendFarRms() {
        // With fewer than 160 far samples queued, nothing is consumed and a zero frame is
        // recorded.
        var energy = 0L
        if (farSamples.size >= FRAME_SIZE) {
            var offset = 0
            while (offset < FRAME_SIZE) {
                val sample = farSamples.removeFirst().toLong()
                energy += sample * sample
                offset += 1
            }
        }
        farRms.addLast(sqrt(energy.toDouble() / FRAME_SIZE))
        if (farRms.size > HISTORY_FRAMES) {
            farRms.removeFirst()
        }
    }

    private fun updateDetection() {
        // Needs 150 frames (1.5 s) in both histories. After resetFarTimeline this takes 150 new
        // frames.
        if (nearRms.size < HISTORY_FRAMES || farRms.size < HISTORY_FRAMES) return
        val farFrames = farRms.toDoubleArray()
        // This is the RMS of the 150 frame RMS values, not a peak.
        val silent = farFrames.map { it * it }.average().let { sqrt(it) } < SILENCE_PEAK_THRESHOLD
        if (silent) {
            // After 50 silent frames (0.5 s), a stretch with any correlation taken is stored once.
            // peakCorrelation is then reset, so further silence stores nothing.
            silentFrames++
            // 0.5 s of far-end silence closes a playing stretch: store its best correlation
            if (silentFrames >= 50 && peakCorrelation >= 0.0) {
                correlations.add(peakCorrelation)
                peakCorrelation = -1.0
                decideVerdict()
            }
            return
        }
        silentFrames = 0
        // correlate on every 25th non-silent frame
        if (++loudFrames % 25 == 0) {
            // Runs on every 25th loud frame (250 ms of playback). From 8 stored values on, the
            // verdict is forced.
            peakCorrelation = maxOf(peakCorrelation, maxNormalizedCorrelation(nearRms.toDoubleArray(), farFrames))
            if (correlations.size >= MIN_CANDIDATES) decideVerdict(forced = true)
        }
    }

    private fun decideVerdict(forced: Boolean = false) {
        if (decided || correlations.size < MIN_SAMPLES) return
        // For an even count this takes the upper middle; with 4 values it is the third smallest.
        val median = correlations.sorted().let { it[it.size / 2] }
        val verdict = when {
            median > BAD_THRESHOLD -> VERDICT_BAD
            median < GOOD_THRESHOLD -> VERDICT_GOOD
            // undecided range: a forced decision splits it at the midpoint
            else -> {
                // The middle range stores nothing unforced. It is retried when the next stretch
                // closes.
                if (!forced) return
                // 0.375 is the midpoint of 0.3 and 0.45.
                if (median > 0.375) VERDICT_BAD else VERDICT_GOOD
            }
        }
        // Set before the preference write, which apply() performs asynchronously, so both
        // callbacks stop on their next call.
        decided = true
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_VERDICT, verdict).putFloat(KEY_MEDIAN, median.toFloat()).apply()
        logger.log("ObtuneAudioAec", "hardware AEC verdict=$verdict median=${"%.3f".format(median)}")
    }

    /** Max normalized cross-correlation over mic delays of 0..MAX_LAG frames. */
    private fun maxNormalizedCorrelation(near: DoubleArray, far: DoubleArray): Double {
        val nearMean = near.average()
        val farMean = far.average()
        val nearVar = near.sumOf { (it - nearMean) * (it - nearMean) }
        val farVarWhole = far.sumOf { (it - farMean) * (it - farMean) }
        // A flat history has no variance. Returning 0 avoids dividing by zero.
        if (nearVar < 1e-9 || farVarWhole < 1e-9) return 0.0
        // Whole-length variances are used for every lag, so longer lags sum fewer pairs and score
        // lower. At lag 60, only 90 of 150 pairs are summed.
        val denominator = sqrt(nearVar * farVarWhole)
        // Starts at 0, so an anti-correlated history reports 0, never a negative value.
        var best = 0.0
        for (lag in 0..MAX_LAG) {
            var numerator = 0.0
            for (i in lag until near.size) {
                // Each mic frame is paired with the far frame lag frames earlier; the mic is
                // assumed to trail playback.
                numerator += (near[i] - nearMean) * (far[i - lag] - farMean)
            }
            best = maxOf(best, numerator / denominator)
        }
        return best
    }
}
