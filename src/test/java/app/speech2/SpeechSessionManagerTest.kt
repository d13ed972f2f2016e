package app.speech2

import android.location.Location
import app.store.KeyStore
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGVADState
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The multimodal session socket's frames and timers. The socket is not open here, so every frame
 * the manager builds stays in its send queue in order, as it does until the socket opens.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechSessionManagerTest {
    private val failures = CopyOnWriteArrayList<String>()

    private val callback = object : IAbaseSmart {
        override fun onFailure(code: Int, reason: String) { failures.add("$code $reason") }
        override fun onAudioData(bytes: ByteArray) {}
        override fun onAudioDataFinished(text: String) {}
        override fun onClosed(code: Int, reason: String) {}
        override fun addressAction(): String = ""
        override fun locationAction(): Location? = null
        override fun onVADStateChanged(vadState: MGVADState, secondTimestamp: Long) {}
        override fun onVADCompleted() {}
        override fun onMessage(jsonText: String) {}
        override fun onMessageFinished(text: String) {}
        override fun onIntentionAction(type: String, json: String) {}
    }

    /** A manager whose session the server has confirmed, speaking since startAudioStream. */
    private fun speakingManager(): SpeechSessionManager {
        val manager = SpeechSessionManager()
        manager.callback = callback
        manager.sessionCreated = true
        manager.vad = VadDetector(null, 50, 500)
        manager.startAudioStream()
        return manager
    }

    private fun queued(manager: SpeechSessionManager) = manager.sendQueue.value.map { it.second }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    @Test
    fun audioGoesOutAsNumberedChunksThenTheEndMarker() {
        val manager = speakingManager()
        val pcm = ByteArray(2500) { it.toByte() }
        manager.pendingAudio.write(pcm)
        manager.sendCachedChunks()
        // Two whole chunks go out; the 452 bytes left wait for more audio.
        assertEquals(452, manager.pendingAudio.size())
        manager.endSpeech()
        val frames = queued(manager)
        assertEquals(3, frames.size)
        assertArrayEquals(byteArrayOf(0, 0) + pcm.copyOfRange(0, 1024), frames[0])
        assertArrayEquals(byteArrayOf(0, 1) + pcm.copyOfRange(1024, 2048), frames[1])
        assertEquals("<AUDIO_END>", String(frames[2], Charsets.UTF_8))
        assertEquals(FrameType.BINARY, manager.sendQueue.value[2].first)
    }

    @Test
    fun chunkNumbersWrapAfter65534() {
        val manager = speakingManager()
        manager.chunkSequence = 65534u
        manager.pendingAudio.write(ByteArray(3072))
        manager.sendCachedChunks()
        val frames = queued(manager)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xFE.toByte()), frames[0].copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0, 0), frames[1].copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0, 1), frames[2].copyOfRange(0, 2))
    }

    @Test
    fun speechWithoutAnswerFailsAfterOneSecond() {
        val manager = speakingManager()
        manager.endSpeech()
        await("no-answer failure") { failures.isNotEmpty() }
        assertEquals("-999 1秒内未返回任何数据，请重试.", failures[0])
    }

    @Test
    fun anAnswerStopsTheNoAnswerTimer() {
        val manager = speakingManager()
        manager.endSpeech()
        manager.responseId = "r-1"
        Thread.sleep(1300)
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun silenceBeforeAnySpeechEndsIt() {
        val manager = speakingManager()
        manager.silenceTimeoutSeconds = 1
        manager.processAudioFrame(ByteArray(640), 0u)
        assertEquals(emptyList<ByteArray>(), queued(manager))
        await("end marker") { queued(manager).any { String(it, Charsets.UTF_8) == "<AUDIO_END>" } }
    }

    @Test
    fun noSocketAddressIsReportedBeforeConnecting() {
        KeyStore.instance.keyResult = KeyResult()
        SpeechSessionManager().createSession(null, null, null, callback)
        assertEquals(listOf("-999 请先完成初始化"), failures)
    }
}
