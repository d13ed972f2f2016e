package app.voice

/**
 * One host audio stream: its id and PCM format. Output streams carry Opus packets of this format;
 * input streams default to the 16 kHz mono the recognisers take.
 */
data class StreamRef @JvmOverloads constructor(
    @JvmField val streamId: String,
    @JvmField val sampleRate: Int = 16000,
    @JvmField val channelCount: Int = 1,
    @JvmField val codec: String = "opus",
)
