/*
 * Routes audio through one of two echo-cancellation paths: a vendor hardware session when it is
 * requested and can be created, otherwise a LocalVQE processor, and passthrough when neither
 * starts. start picks the path under lock and records state. Far-end playback PCM goes through a
 * shared converter that downmixes and resamples it to 16 kHz mono before it reaches the active
 * path, while near-end capture goes through processNearEnd. The converter's sample counters form
 * the far-end timeline, so resetFarTimeline, reanchorFarTimeline and stop clear it together with
 * the engines, and stop also restores playback gain to 1.0.
 */
package com.telmeza.obtunesdk.audio.aec

import android.content.Context

/**
 * AEC facade.
 *
 * Creation is cheap and never touches native code. Resources are acquired only
 * by [start] and released by [stop]/[close].
 */
class ObtuneAudioAec(
    context: Context,
    @JvmField internal val playbackGainController: PlaybackGainController,
    @JvmField internal val logger: AecLogger = AecLogger.ANDROID,
) : AutoCloseable {
    private val appContext = context.applicationContext

    private val lock = Any()
    private val converter = Pcm16ToMono16kConverter()
    @Volatile private var localVqeProcessor: LocalVqeProcessor? = null
    @Volatile private var hardwareAecSession: HardwareAecSession? = null

    @Volatile
    var state: AecEngineState = AecEngineState.STOPPED
        private set

    fun start(config: AecConfig = AecConfig()): AecStartResult = synchronized(lock) {
        // Repeated start calls report an existing hardware session or active LocalVQE processor as
        // ACTIVE, without recreating it or applying the new config.
        if (hardwareAecSession != null) return AecStartResult(AecEngineState.ACTIVE, "hardware")
        val existing = localVqeProcessor
        if (existing?.active == true) return AecStartResult(AecEngineState.ACTIVE, "localvqe", existing.startupHopMs)
        // Clears the far-end timeline so a new engine does not inherit sample positions from an
        // earlier run.
        converter.reset()
        // Hardware AEC needs both the preference and a session id. If HardwareAecSession.create
        // returns null, start falls through to LocalVQE.
        if (config.preferHardwareAec) {
            config.hardwareAudioSessionId?.let { sessionId ->
                HardwareAecSession.create(appContext, sessionId, logger)?.let {
                    hardwareAecSession = it
                    state = AecEngineState.ACTIVE
                    logger.log("ObtuneAudioAec", "vendor hardware AEC active")
                    return AecStartResult(state, "hardware")
                }
            }
        }
        val created = LocalVqeProcessor.create(appContext, config, logger)
        // On failure, state becomes UNAVAILABLE and the mode is passthrough: processNearEnd then
        // returns its input unchanged because no active processor is available.
        if (created == null) {
            state = AecEngineState.UNAVAILABLE
            return AecStartResult(state, "passthrough", message = "LocalVQE native runtime or model is unavailable")
        }
        // Optional barge-in ducking driven by LocalVQE's near-end overlap callback.
        if (config.enableDucking) {
            created.onNearEndOverlap = BargeInDuckListener(config, created, this)
        }
        localVqeProcessor = created
        state = AecEngineState.ACTIVE
        return AecStartResult(state, "localvqe", created.startupHopMs)
    }

    /**
     * Reads both fields once without the lock and returns early when no path exists. Only the
     * conversion is locked, because the converter's counters are shared with the reset methods.
     * The hardware session receives every converted chunk, while LocalVQE receives chunks only
     * while it is active.
     */
    fun enqueueFarEnd(pcm16: ByteArray, sampleRateHz: Int, channelCount: Int = 1) {
        val localVqe = localVqeProcessor
        val hardware = hardwareAecSession
        if (localVqe == null && hardware == null) return
        if (pcm16.isEmpty()) return
        val converted = synchronized(lock) {
            converter.convert(pcm16, sampleRateHz, channelCount)
        }
        hardware?.onFarEnd(converted)
        if (localVqe != null && localVqe.active) localVqe.enqueueFarEnd(converted)
    }

    /**
     * Input must already be 16 kHz mono PCM16. With hardware AEC the bytes are only handed to the
     * session and returned as they are. With an active LocalVQE processor its output is returned,
     * or the input if it yields null.
     */
    fun processNearEnd(pcm16Mono16k: ByteArray): ByteArray {
        hardwareAecSession?.let {
            it.onNearEnd(pcm16Mono16k)
            return pcm16Mono16k
        }
        val processor = localVqeProcessor?.takeIf { it.active } ?: return pcm16Mono16k
        return processor.processNearEnd(pcm16Mono16k) ?: pcm16Mono16k
    }

    /**
     * Clears the far-end sample history for a new playback boundary.
     */
    fun resetFarTimeline() {
        synchronized(lock) {
            converter.reset()
            hardwareAecSession?.resetFarTimeline()
            localVqeProcessor?.resetFarTimeline()
        }
    }

    /**
     * Resets the converter and the hardware far-end timeline, and re-anchors the
     * LocalVQE far-end timeline using [playbackGapMs].
     */
    fun reanchorFarTimeline(playbackGapMs: Int = 0) {
        synchronized(lock) {
            converter.reset()
            hardwareAecSession?.resetFarTimeline()
            localVqeProcessor?.reanchorFarTimeline(playbackGapMs)
        }
    }

    fun stop() = synchronized(lock) {
        // Restored first so playback is left at full volume whatever gain was last set while the
        // engine ran.
        playbackGainController.setGain(1.0f)
        hardwareAecSession?.close()
        hardwareAecSession = null
        localVqeProcessor?.close()
        localVqeProcessor = null
        converter.reset()
        state = AecEngineState.STOPPED
    }

    /**
     * Updates the near-to-far delay estimate at runtime. Returns true
     * if the hint was applied by the LocalVQE processor, false otherwise.
     * Values outside 0..1000 are rejected.
     */
    fun updatePlaybackLatencyMs(playbackLatencyMs: Int): Boolean {
        // Out-of-range values throw IllegalArgumentException instead of returning false. False
        // means there is no LocalVQE processor or it did not apply the value.
        require(playbackLatencyMs in 0..1000) { "playbackLatencyMs must be in 0..1000" }
        val applied = localVqeProcessor?.updatePlaybackLatencyMs(playbackLatencyMs) ?: false
        if (applied) logger.log("ObtuneAudioAec", "playback latency updated to ${playbackLatencyMs}ms")
        return applied
    }

    override fun close() = stop()

    companion object {
        fun hardwareAecVerdict(context: Context): String? =
            HardwareAecQualityProbe.storedVerdict(context.applicationContext)

        /** Clears the stored hardware AEC verdict. */
        fun clearHardwareAecVerdict(context: Context) =
            HardwareAecQualityProbe.clearVerdict(context.applicationContext)
    }
}
