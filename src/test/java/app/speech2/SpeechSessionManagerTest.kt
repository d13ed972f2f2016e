/*
 * Drives SpeechSessionManager directly through its internal fields and methods. The tests cover
 * audio chunking and sequence numbers, the end marker, the timer that fails a spoken turn with no
 * answer, and silence detection from frames or a paced microphone. They also cover queue sharing
 * across threads, ordered delivery on an open socket, and refusing to create a session without a
 * socket address. Most tests start from speakingManager and read frames back from sendQueue, since
 * no socket is open. Failures arrive through the IAbaseSmart callback into a thread-safe list, so
 * timer threads can report them while the test polls with await.
 */
package app.speech2

import android.location.Location
import app.store.KeyStore
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.types.MGVADState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The multimodal session socket's frames and timers. Unless a test opens a socket, every frame
 * the manager builds stays in its send queue in order, as it does until the socket opens.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechSessionManagerTest {
    /**
     * Timer and reader threads append here while the test thread reads, hence the copy-on-write
     * list.
     */
    private val failures = CopyOnWriteArrayList<String>()

    /**
     * Only onFailure records anything; the other callbacks are no-ops, so a test sees just the
     * failures the manager reports.
     */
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
        // sessionCreated is set by hand before starting the stream, so no server confirmation is
        // needed.
        manager.startAudioStream()
        return manager
    }

    /**
     * Each queue entry pairs a frame type with its payload; only the payloads are returned.
     */
    private fun queued(manager: SpeechSessionManager) = manager.sendQueue.value.map { it.second }

    /**
     * Polls every 10 ms and fails, naming what was awaited, once 5 s have passed without the
     * condition holding.
     */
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
        // Filling with the index as a byte makes each chunk's content distinct, so the slices
        // compared below must match exactly.
        val pcm = ByteArray(2500) { it.toByte() }
        manager.pendingAudio.write(pcm)
        manager.sendCachedChunks()
        // Two whole chunks go out; the 452 bytes left wait for more audio.
        assertEquals(452, manager.pendingAudio.size())
        // endSpeech queues only the end marker. The 452 leftover bytes (2500 minus 2 × 1024) are
        // not among the frames, as the count of three shows.
        manager.endSpeech()
        val frames = queued(manager)
        assertEquals(3, frames.size)
        // Each audio frame is a two-byte big-endian sequence number (0, then 1) followed by 1024
        // bytes of PCM.
        assertArrayEquals(byteArrayOf(0, 0) + pcm.copyOfRange(0, 1024), frames[0])
        assertArrayEquals(byteArrayOf(0, 1) + pcm.copyOfRange(1024, 2048), frames[1])
        assertEquals("<AUDIO_END>", String(frames[2], Charsets.UTF_8))
        // The end marker is text, yet it is queued as a binary frame.
        assertEquals(FrameType.BINARY, manager.sendQueue.value[2].first)
    }

    @Test
    fun chunkNumbersWrapAfter65534() {
        val manager = speakingManager()
        // 3072 bytes make three 1024-byte chunks numbered 65534 (0xFFFE), then 0, then 1, so 65535
        // is skipped at the wrap.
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
        // The no-answer timer fires on its own thread after endSpeech, so the test waits for the
        // failure instead of asserting at once.
        await("no-answer failure") { failures.isNotEmpty() }
        // The failure is reported with code -999 and a fixed message.
        assertEquals("-999 1秒内未返回任何数据，请重试.", failures[0])
    }

    @Test
    fun anAnswerStopsTheNoAnswerTimer() {
        val manager = speakingManager()
        manager.endSpeech()
        // A responseId set before the timer fires counts as an answer; the 1300 ms sleep lets the
        // one-second timer pass with nothing reported.
        manager.responseId = "r-1"
        Thread.sleep(1300)
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun silenceBeforeAnySpeechEndsIt() {
        val manager = speakingManager()
        manager.silenceTimeoutSeconds = 1
        // One silent 640-byte frame queues no audio chunk; the end marker then comes from the
        // one-second silence timeout, not from this call.
        manager.processAudioFrame(ByteArray(640), 0u)
        assertEquals(emptyList<ByteArray>(), queued(manager))
        await("end marker") { queued(manager).any { String(it, Charsets.UTF_8) == "<AUDIO_END>" } }
    }

    private fun ends(manager: SpeechSessionManager) = queued(manager).count { String(it, Charsets.UTF_8) == "<AUDIO_END>" }

    @Test
    fun silenceBeforeAnySpeechEndsItWhileSilentFramesKeepComing() {
        val manager = speakingManager()
        manager.silenceTimeoutSeconds = 1
        val deadline = System.currentTimeMillis() + 3_000
        // Silent frames keep coming every 20 ms, and the end marker must still arrive within 3 s;
        // the loop stops at the first one.
        while (ends(manager) == 0 && System.currentTimeMillis() < deadline) {
            manager.processAudioFrame(ByteArray(640), 0u)
            Thread.sleep(20)
        }
        // Exactly one marker: the frames that kept arriving after speech ended did not end it
        // again.
        assertEquals(1, ends(manager))
    }

    @Test
    fun silenceOnTheMicrophoneEndsSpeechOnce() {
        // The microphone hears silence at the pace of real time (16 kHz, 16-bit mono).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // 16 kHz 16-bit mono is 32 bytes per millisecond, so sleeping size / 32 ms paces
                // each read in real time; a 640-byte read sleeps 20 ms.
                Thread.sleep(size / 32L)
                return size
            }
        })
        val manager = speakingManager()
        manager.silenceTimeoutSeconds = 1
        manager.microphoneRunning = true
        manager.microRecordStream = MicroRecordStream()
        manager.speechStarted = true
        // readMicrophone suspends, so it runs under runBlocking on its own thread. join waits at
        // most 5 s, and the count is taken whether or not reading has ended by then.
        thread { runBlocking { manager.readMicrophone() } }.join(5_000)
        assertEquals(1, ends(manager))
    }

    /** A socket that is open and keeps, in order, the frames sent on it. */
    private class RecordingSocket : WebSocket {
        val frames = CopyOnWriteArrayList<String>()
        override fun request(): Request = Request.Builder().url("http://127.0.0.1/").build()
        override fun queueSize() = 0L
        override fun send(text: String): Boolean = frames.add(text)
        /**
         * Binary payloads are decoded as UTF-8 so they compare with the strings the test sent.
         */
        override fun send(bytes: ByteString): Boolean = frames.add(bytes.utf8())
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    @Test
    fun everyThreadSeesTheSameQueues() {
        // The sender the constructor starts, the socket listener and the callers all reach the
        // queues first from their own threads; they must all get the same ones.
        repeat(200) {
            val manager = AtomicReference<SpeechSessionManager>()
            val seen = CopyOnWriteArrayList<Pair<Any, Any>>()
            val threads = (1..4).map {
                thread {
                    // Each thread spins until the manager is published, so all four race the
                    // constructor's own threads to touch the queues first.
                    while (manager.get() == null) Thread.onSpinWait()
                    seen.add(Pair(manager.get().responseQueue.value, manager.get().sendQueue.value))
                }
            }
            manager.set(SpeechSessionManager())
            threads.forEach { it.join() }
            // Pairs are compared by identity hash, so a single distinct pair means every thread
            // got the same two queue objects.
            assertEquals(1, seen.distinctBy { System.identityHashCode(it.first) to System.identityHashCode(it.second) }.size)
        }
    }

    @Test
    fun framesGoOutOnTheOpenSocketInTheOrderTheyWereSent() {
        val manager = SpeechSessionManager()
        val socket = RecordingSocket()
        manager.webSocket = socket
        manager.socketReady = true
        val sent = (0 until 300).map { "frame $it" }
        sent.forEach { manager.sendOrEnqueue(FrameType.BINARY, it.toByteArray()) }
        // Frames reach the socket asynchronously, so the test waits for all 300 before comparing
        // their order.
        await("all frames") { socket.frames.size == sent.size }
        assertEquals(sent, socket.frames.toList())
    }

    @Test
    fun noSocketAddressIsReportedBeforeConnecting() {
        // An empty KeyResult supplies no socket address, so createSession reports -999 through the
        // callback instead of connecting.
        KeyStore.instance.keyResult = KeyResult()
        SpeechSessionManager().createSession(null, null, null, callback)
        assertEquals(listOf("-999 请先完成初始化"), failures)
    }
}
