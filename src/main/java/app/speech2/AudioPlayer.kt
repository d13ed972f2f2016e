package app.speech2

import java.util.concurrent.ConcurrentLinkedQueue

/** Holds synthesized PCM chunks waiting to be played, in the format [config] gives. */
class AudioPlayer(val config: Config) {
    data class Config(val sampleRate: Int = 16000, val channels: Int = 1)

    val buffer = ConcurrentLinkedQueue<ByteArray>()
}
