package app.glass

import java.util.concurrent.Executor

/**
 * A host audio session that takes the device's Opus packets in place of the local decoder
 * (GlassSdkPlugin.audioSession): packets of the active stream go to the client as numbered chunks.
 */
class SpeakerRegistry {
    @JvmField val lock = Any()
    @JvmField var activeStream: AudioStream? = null
    @JvmField var chunkSequence = 0
    @JvmField var client: Client? = null

    class AudioStream(@JvmField val id: String)

    /** The host side of the session. */
    interface Client {
        val lock: Any
        var pendingStream: Any?
        val executor: Executor
        fun sendChunk(chunk: AudioChunk)
        fun failStream(streamId: String, code: String, message: String)
    }
}

class AudioChunk(val streamId: String, val sequence: Int, val bytes: ByteArray)

class PendingStream(val stream: SpeakerRegistry.AudioStream)
