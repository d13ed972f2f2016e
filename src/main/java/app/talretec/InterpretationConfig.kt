package app.talretec

/**
 * Settings of one simultaneous-interpretation task, as the little_fan_sdk channel passes them.
 */
class InterpretationConfig(
    val fromLanguage: String,
    val toLanguage: String,
    @JvmField val saveOutput: Boolean,
    val outputPath: String?,
    val sampleRate: Int,
    val packetSizeBytes: Int,
    val packetIntervalMs: Int,
    val audioSource: Int,
    val routeToBluetooth: Boolean,
    @JvmField val useAudioRecord: Boolean,
)
