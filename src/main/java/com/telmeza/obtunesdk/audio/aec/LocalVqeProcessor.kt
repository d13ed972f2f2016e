/*
 * Runs a native LocalVQE echo-cancelling model over 16 kHz mono PCM16 by pairing each hop of
 * microphone audio with a hop of far-end reference. Far audio enters a FIFO through enqueueFarEnd
 * behind a run of zeros as long as the playback latency, so the reference lags playback by that
 * amount. processNearEnd cuts the near FIFO into hops and pulls one far hop for each. It returns
 * the native output, or the raw hop when the native call fails, and runs an energy-based overlap
 * detector. All FIFO and native state is guarded by one lock, and the overlap callback is mostly
 * called outside it.
 */
package com.telmeza.obtunesdk.audio.aec

import android.content.Context
import android.os.SystemClock
import com.pelvorix.obtuneai.obtune_ai.LocalVqeNative
import java.io.File

class LocalVqeProcessor private constructor(
    private var nativeContext: Long,
    private val hopSamples: Int,
    playbackLatencyMs: Int,
    private val logger: AecLogger
) {
    var startupHopMs: Double = 0.0
        private set

    @Volatile
    var onNearEndOverlap: ((Boolean) -> Unit)? = null
    /**
     * For example, 120 ms gives 120 * 16000 / 1000 = 1920 samples.
     */
    private var playbackLatencySamples = playbackLatencyMs * sampleRateHz / 1_000

    private val lock = Any()
    private val farFifo = ArrayDeque<Short>()
    /**
     * Counts queued far samples, priming zeros included after an enqueue, and reaches zero once
     * drains have used them up. Zero marks an idle reference, and the next enqueue re-primes it.
     */
    private var farBufferedSamples = 0
    private val nearFifo = ArrayDeque<Short>()
    private var activeStreak = 0
    private var quietStreak = 0
    private var overlapActive = false

    /** Gain applied to the far-end reference. */
    @Volatile
    var farPlaybackGain: Double = 1.0

    @Volatile
    var active: Boolean = true
        private set

    init {
        primeFarFifo()
    }

    fun enqueueFarEnd(pcm16Mono16k: ByteArray) {
        if (!active || pcm16Mono16k.isEmpty()) return
        var anchored = false
        synchronized(lock) {
            // After a drain to zero, the queue holds only leftover zeros, so it is rebuilt with a
            // fresh full-latency lead before the new audio is added.
            if (farBufferedSamples == 0) {
                farFifo.clear()
                primeFarFifo()
                anchored = true
            }
            var offset = 0
            // A trailing odd byte is ignored.
            while (offset + 1 < pcm16Mono16k.size) {
                farFifo.addLast(readLittleEndianShort(pcm16Mono16k, offset))
                offset += 2
            }
            farBufferedSamples = farFifo.size
            val capacity = farCapacitySamples()
            // The oldest samples are dropped once the queue is longer than the latency plus 32
            // seconds of audio, so the reference cannot grow without bound.
            while (farFifo.size > capacity) {
                farFifo.removeFirst()
                farBufferedSamples = (farBufferedSamples - 1).coerceAtLeast(0)
            }
        }
        if (anchored) {
            logger.log(
                "ObtuneAudioAec",
                "LocalVQE far reference atomically anchored after idle; " +
                    "latency=${playbackLatencySamples * 1_000 / sampleRateHz}ms"
            )
        }
    }

    fun processNearEnd(pcm16Mono16k: ByteArray): ByteArray {
        if (!active) return pcm16Mono16k
        if (pcm16Mono16k.isEmpty()) return pcm16Mono16k
        synchronized(lock) {
            // A freed native context means close has run, so the input passes through unchanged.
            if (nativeContext == 0L) return pcm16Mono16k
            var offset = 0
            while (offset + 1 < pcm16Mono16k.size) {
                nearFifo.addLast(readLittleEndianShort(pcm16Mono16k, offset))
                offset += 2
            }
            val nearFrame = ShortArray(hopSamples)
            val farFrame = ShortArray(hopSamples)
            val enhancedFrame = ShortArray(hopSamples)
            val enhanced = ArrayList<Short>(nearFifo.size)
            // Only whole hops are processed and the remainder waits for the next call. With a hop
            // of 160 and 500 queued samples, three hops come out (480 samples) and 20 stay queued,
            // so the output can be shorter than the input or empty.
            while (nearFifo.size >= hopSamples) {
                for (index in 0 until hopSamples) nearFrame[index] = nearFifo.removeFirst()
                drainFarReference(farFrame)
                val status = LocalVqeNative.nativeProcessFrame(
                    nativeContext,
                    nearFrame,
                    farFrame,
                    enhancedFrame
                )
                updateOverlapState(nearFrame, farFrame)
                // A nonzero native status keeps the unprocessed microphone hop, so the stream
                // never loses a block of audio.
                val selected = if (status == 0) enhancedFrame else nearFrame
                for (sample in selected) enhanced.add(sample)
            }
            return enhanced.toPcmBytes()
        }
    }

    /**
     * After a playback gap, keeps queued far-end samples and appends a zero gap capped at the
     * playback latency. If the FIFO has already drained, it is re-primed instead and any
     * reported overlap ends; the native streaming state is kept.
     */
    fun reanchorFarTimeline(playbackGapMs: Int) {
        val notifyOverlapEnded: Boolean
        val message: String
        synchronized(lock) {
            // This is the queued count before any zeros are appended, and it is only used in the
            // log message.
            val removedSamples = farFifo.size
            if (farBufferedSamples == 0) {
                farFifo.clear()
                farBufferedSamples = 0
                primeFarFifo()
                activeStreak = 0
                quietStreak = 0
                notifyOverlapEnded = overlapActive
                overlapActive = false
                message = "LocalVQE far timeline re-anchored from drained FIFO; streaming state preserved"
            } else {
                notifyOverlapEnded = false
                val maxGapMs = playbackLatencySamples * 1_000 / sampleRateHz
                // With a 1920-sample latency the cap is 120 ms, so a 500 ms gap appends 120 * 16 =
                // 1920 zeros, and a negative gap appends none.
                val effectiveMs = playbackGapMs.coerceIn(0, maxGapMs)
                val samplesToAdd = effectiveMs * sampleRateHz / 1_000
                repeat(samplesToAdd) { farFifo.addLast(0) }
                farBufferedSamples += samplesToAdd
                message = "LocalVQE pending far reference preserved; appended playback gap=${effectiveMs}ms " +
                    "bufferedSamples=$removedSamples"
            }
        }
        // The callback runs after the lock is released.
        if (notifyOverlapEnded) onNearEndOverlap?.invoke(false)
        logger.log("ObtuneAudioAec", message)
    }

    /** Resets the native streaming state and re-primes the far-end timeline. */
    fun resetFarTimeline() {
        val notifyOverlapEnded: Boolean
        val streamReset: Boolean
        synchronized(lock) {
            // The native reset is skipped after close, and then nothing is logged either.
            streamReset = active && nativeContext != 0L
            nativeContext.takeIf { streamReset }?.let { LocalVqeNative.nativeReset(it) }
            farFifo.clear()
            farBufferedSamples = 0
            primeFarFifo()
            activeStreak = 0
            quietStreak = 0
            notifyOverlapEnded = overlapActive
            overlapActive = false
        }
        if (notifyOverlapEnded) onNearEndOverlap?.invoke(false)
        if (streamReset) logger.log("ObtuneAudioAec", "LocalVQE streaming state and far timeline reset")
    }

    fun updatePlaybackLatencyMs(playbackLatencyMs: Int): Boolean = synchronized(lock) {
        if (!active || nativeContext == 0L) return false
        val newSamples = playbackLatencyMs * sampleRateHz / 1_000
        val delta = newSamples - playbackLatencySamples
        if (delta > 0) {
            // Zeros go in at the head, so the reference is delayed at once. Going from 100 ms to
            // 120 ms adds 320 zeros in front of the queued audio.
            repeat(delta) { farFifo.addFirst(0) }
            // The count is raised only when it is already nonzero, so an idle queue still
            // re-anchors on the next enqueue.
            if (farBufferedSamples > 0) farBufferedSamples += delta
        } else if (delta < 0) {
            // A shorter latency drops samples from the head, and never more than are queued.
            val removed = minOf(-delta, farFifo.size)
            repeat(removed) { farFifo.removeFirst() }
            farBufferedSamples = (farBufferedSamples - removed).coerceAtLeast(0)
        }
        playbackLatencySamples = newSamples
        true
    }

    fun close() {
        synchronized(lock) {
            // Unlike the other paths, this callback runs while the lock is held.
            if (overlapActive) onNearEndOverlap?.invoke(false)
            overlapActive = false
            if (nativeContext != 0L) {
                LocalVqeNative.nativeFree(nativeContext)
                nativeContext = 0
            }
            farFifo.clear()
            farBufferedSamples = 0
            nearFifo.clear()
            // Once this is false, enqueueFarEnd drops input and processNearEnd returns its input
            // unchanged.
            active = false
        }
    }

    private fun primeFarFifo() {
        repeat(playbackLatencySamples) { farFifo.addLast(0) }
    }

    /**
     * Pulls one hop of far-end reference, scaled by [farPlaybackGain] when it is below unity,
     * and zero-pads the rest when the FIFO runs short.
     */
    private fun drainFarReference(target: ShortArray) {
        val count = hopSamples.coerceAtMost(farFifo.size)
        val gain = farPlaybackGain
        // Gains of 0.999 or more, including gains above one, are treated as unity, and samples are
        // copied unchanged.
        if (gain >= GAIN_EPSILON) {
            repeat(count) { target[it] = farFifo.removeFirst() }
        } else {
            repeat(count) {
                // For example, with gain 0.5 a sample of 20000 becomes 10000, and the result is
                // clamped to the Short range.
                target[it] = (farFifo.removeFirst() * gain)
                    .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        farBufferedSamples = (farBufferedSamples - count).coerceAtLeast(0)
        for (index in count until hopSamples) target[index] = 0
    }

    private fun farCapacitySamples(): Int = playbackLatencySamples + MAX_TRACK_DELTA_SAMPLES

    // Tracks sustained near-end energy well above the far-end reference and reports
    // overlap start and end through onNearEndOverlap.
    private fun updateOverlapState(microphoneFrame: ShortArray, farFrame: ShortArray) {
        fun meanEnergy(frame: ShortArray): Double {
            var energy = 0.0
            frame.forEach { energy += it.toDouble() * it.toDouble() }
            return energy / frame.size
        }
        val nearEnergy = meanEnergy(microphoneFrame)
        val farEnergy = meanEnergy(farFrame)
        val gain = farPlaybackGain
        // The scaled far energy is divided by gain squared so that far activity is judged on the
        // level before attenuation. The floor is a mean square of 300 squared, which is an RMS of
        // 300.
        val farActive = (if (gain < GAIN_EPSILON) farEnergy / (gain * gain) else farEnergy) > OVERLAP_FAR_ENERGY_FLOOR
        val nearActive = nearEnergy > OVERLAP_NEAR_ENERGY_FLOOR
        val nearOverlapsFar = nearActive && nearEnergy >= farEnergy
        val residualDominatesFar = farActive && nearActive &&
            nearEnergy > farEnergy * OVERLAP_RESIDUAL_DOMINANCE_RATIO
        if (residualDominatesFar) {
            activeStreak += 1
            quietStreak = 0
        } else if (!farActive || !nearOverlapsFar) {
            quietStreak += 1
            activeStreak = 0
        }
        // Overlap starts after 8 dominant hops in a row and ends after 30 quiet hops in a row.
        if (!overlapActive && activeStreak >= OVERLAP_START_FRAMES) {
            overlapActive = true
            onNearEndOverlap?.invoke(true)
        } else if (overlapActive && quietStreak >= OVERLAP_END_FRAMES) {
            overlapActive = false
            onNearEndOverlap?.invoke(false)
        }
    }

    private fun benchmarkHopMs(): Double {
        val near = ShortArray(hopSamples)
        val output = ShortArray(hopSamples)
        var measuredNs = 0L
        // Six silent hops are run and the first is discarded as warm-up. The remaining five are
        // averaged: nanoseconds / 5 / 1e6 gives milliseconds per hop.
        repeat(6) { iteration ->
            val started = SystemClock.elapsedRealtimeNanos()
            LocalVqeNative.nativeProcessFrame(nativeContext, near, near, output)
            val elapsed = SystemClock.elapsedRealtimeNanos() - started
            if (iteration > 0) measuredNs += elapsed
        }
        // The reset clears the state built up by the benchmark hops before real audio arrives.
        LocalVqeNative.nativeReset(nativeContext)
        return measuredNs / 5_000_000.0
    }

    /**
     * Each sample is written low byte first, the same order readLittleEndianShort reads.
     */
    private fun List<Short>.toPcmBytes(): ByteArray = ByteArray(size * 2).also {
        forEachIndexed { index, sample ->
            val value = sample.toInt()
            it[index * 2] = (value and 0xff).toByte()
            it[index * 2 + 1] = ((value ushr 8) and 0xff).toByte()
        }
    }

    private fun readLittleEndianShort(bytes: ByteArray, offset: Int): Short = (
        (bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)
        ).toShort()

    companion object {
        private const val sampleRateHz = 16_000
        private const val MAX_TRACK_DELTA_SAMPLES = 32 * sampleRateHz
        private const val modelDir = "models/localvqe"
        private const val mainModelFile = "localvqe-v1.2-1.3M-f32.gguf"
        private const val aecModelFile = "localvqe-v1.4-aec-200K-f32.gguf"
        private const val OVERLAP_FAR_ENERGY_FLOOR = 300.0 * 300.0
        private const val OVERLAP_NEAR_ENERGY_FLOOR = 250.0 * 250.0
        private const val OVERLAP_RESIDUAL_DOMINANCE_RATIO = 2.25
        private const val OVERLAP_START_FRAMES = 8
        private const val OVERLAP_END_FRAMES = 30
        private const val GAIN_EPSILON = 0.999
        private val materializedPaths = HashMap<String, String>()

        // Results are cached per asset name for the life of the process. On the first request the
        // asset is copied over any existing file in filesDir/obtune_audio_aec, and a failure is
        // logged and gives null.
        @Synchronized
        private fun materializeModel(context: Context, name: String, logger: AecLogger): String? =
            materializedPaths[name] ?: try {
                File(context.filesDir, "obtune_audio_aec").apply { mkdirs() }.resolve(name).also { output ->
                    context.assets.open("$modelDir/$name").use { input ->
                        output.outputStream().use { input.copyTo(it) }
                    }
                    materializedPaths[name] = output.absolutePath
                }.absolutePath
            } catch (throwable: Throwable) {
                logger.log("ObtuneAudioAec", "Unable to materialize $name: ${throwable.message}")
                null
            }

        fun create(context: Context, config: AecConfig, logger: AecLogger): LocalVqeProcessor? {
            if (!LocalVqeNative.ensureLoaded()) return null
            val modelPath = materializeModel(context, mainModelFile, logger) ?: return null
            // The AEC model is optional. When it cannot be copied, null is passed to the native
            // constructor.
            val aecRefPath = materializeModel(context, aecModelFile, logger)
            // The constructor is given two threads. This local hides the Context parameter for the
            // rest of the method.
            val context = LocalVqeNative.nativeNewWithThreads(
                modelPath,
                aecRefPath,
                2
            )
            if (context == 0L) {
                logger.log("ObtuneAudioAec", "LocalVQE model creation failed")
                return null
            }
            val sampleRate = LocalVqeNative.nativeSampleRate(context)
            val hopSamples = LocalVqeNative.nativeHopLength(context)
            // Every failure after the native context exists frees it before returning null.
            if (sampleRate != 16_000 || hopSamples <= 0) {
                LocalVqeNative.nativeFree(context)
                logger.log("ObtuneAudioAec", "Unexpected LocalVQE format: $sampleRate Hz, hop=$hopSamples")
                return null
            }
            val gateStatus = LocalVqeNative.nativeSetNoiseGate(
                context,
                config.enableNoiseGate,
                config.noiseGateThresholdDbfs
            )
            if (gateStatus != 0) {
                LocalVqeNative.nativeFree(context)
                logger.log("ObtuneAudioAec", "Unable to configure LocalVQE noise gate: $gateStatus")
                return null
            }
            val processor = LocalVqeProcessor(context, hopSamples, config.playbackLatencyMs, logger)
            // The benchmark runs before the processor is returned, so no caller can send it audio
            // while it is being timed.
            processor.startupHopMs = processor.benchmarkHopMs()
            logger.log(
                "ObtuneAudioAec",
                "LocalVQE active: hop=$hopSamples latency=${config.playbackLatencyMs}ms " +
                    "noiseGate=${config.enableNoiseGate}@${config.noiseGateThresholdDbfs}dBFS " +
                    "startupHopMs=${"%.2f".format(processor.startupHopMs)}"
            )
            return processor
        }
    }
}
