/*
 * Holds immutable echo-cancellation settings, with defaults taken from the companion constants.
 * The init block checks every bounded field when an instance is built, so a bad value throws
 * IllegalArgumentException and no object is created. hardwareAudioSessionId is the only field with
 * no check.
 */
package com.telmeza.obtunesdk.audio.aec

/**
 * Echo cancellation settings.
 *
 * LocalVQE near input must be 16 kHz mono; the constructor rejects anything else.
 */
data class AecConfig(
    val nearSampleRateHz: Int = REQUIRED_SAMPLE_RATE_HZ,
    val nearChannelCount: Int = REQUIRED_CHANNEL_COUNT,

    val preferHardwareAec: Boolean = true,
    val hardwareAudioSessionId: Int? = null,

    val enableDucking: Boolean = true,
    /**
     * Validated in 0..1.
     */
    val duckingGain: Float = DEFAULT_DUCKING_GAIN,

    /**
     * Validated in 0..[MAX_PLAYBACK_LATENCY_MS].
     */
    val playbackLatencyMs: Int = DEFAULT_PLAYBACK_LATENCY_MS,

    val enableNoiseGate: Boolean = false,
    /**
     * Validated as finite in -100..0 dBFS.
     */
    val noiseGateThresholdDbfs: Float = DEFAULT_NOISE_GATE_THRESHOLD_DBFS
) {
    companion object {
        /**
         * The defaults equal these required values, so the near-input checks fail only when a
         * caller passes something else explicitly.
         */
        const val REQUIRED_SAMPLE_RATE_HZ: Int = 16_000
        const val REQUIRED_CHANNEL_COUNT: Int = 1
        const val DEFAULT_PLAYBACK_LATENCY_MS: Int = 140
        const val MAX_PLAYBACK_LATENCY_MS: Int = 1_000
        const val DEFAULT_DUCKING_GAIN: Float = 0.18f
        const val DEFAULT_NOISE_GATE_THRESHOLD_DBFS: Float = -45f
    }

    /**
     * Data-class copy() also goes through the constructor, so copy(duckingGain = 2f) throws just
     * as direct construction would.
     */
    init {
        require(nearSampleRateHz == REQUIRED_SAMPLE_RATE_HZ) {
            "LocalVQE near input must be ${REQUIRED_SAMPLE_RATE_HZ} Hz"
        }
        require(nearChannelCount == REQUIRED_CHANNEL_COUNT) {
            "LocalVQE near input must be mono"
        }
        // Both ends are inclusive, so 0f and 1f are accepted; NaN fails because every comparison
        // with it is false.
        require(duckingGain in 0f..1f) {
            "duckingGain must be in 0..1"
        }
        require(playbackLatencyMs in 0..MAX_PLAYBACK_LATENCY_MS) {
            "playbackLatencyMs must be in 0..${MAX_PLAYBACK_LATENCY_MS}"
        }
        // -100f and 0f themselves are accepted.
        require(
            noiseGateThresholdDbfs.isFinite() &&
                noiseGateThresholdDbfs in -100f..0f
        ) {
            "noiseGateThresholdDbfs must be finite and in -100..0"
        }
    }
}
