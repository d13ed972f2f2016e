package app.speech2

import android.location.Location
import app.store.KeyStore
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGVADState
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The multimodal session socket against a server that answers session.create and otherwise only
 * records: what frames the manager builds, and what it does when no answer comes.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechSessionManagerTest {
    private val server = MockWebServer()
    private val texts = CopyOnWriteArrayList<String>()
    private val frames = CopyOnWriteArrayList<ByteArray>()
    private val messages = CopyOnWriteArrayList<String>()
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
        override fun onMessage(jsonText: String) { messages.add(jsonText) }
        override fun onMessageFinished(text: String) {}
        override fun onIntentionAction(type: String, json: String) {}
    }

    @Before
    fun start() {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                texts.add(text)
                val event = JSONObject(text)
                if (event.optString("type") == "session.create") {
                    webSocket.send(JSONObject().put("type", "session.created").put("session_id", "s-1")
                        .put("event_id", event.optString("event_id")).toString())
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                frames.add(bytes.toByteArray())
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {}
        }))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        KeyStore.instance.keyResult = KeyResult(wsUrl = server.url("/ws").toString().replace("http", "ws"), wsToken = "t-1")
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    private fun openSession(): SpeechSessionManager {
        val manager = SpeechSessionManager()
        manager.createSession(null, null, null, callback)
        await("session.created") { messages.any { it.contains("session.created") } }
        assertEquals("t-1", JSONObject(texts[0]).getString("token"))
        return manager
    }

    private fun marker(frame: ByteArray) = String(frame, Charsets.UTF_8)

    @Test
    fun audioGoesOutAsNumberedChunksBetweenStartAndEndMarkers() {
        val manager = openSession()
        manager.startSpeech()
        val pcm = ByteArray(2500) { it.toByte() }
        manager.pendingAudio.write(pcm)
        manager.sendCachedChunks()
        // Two whole chunks go out; the 452 bytes left wait for more audio.
        assertEquals(452, manager.pendingAudio.size())
        manager.endSpeech()
        await("end marker") { frames.size == 4 }
        assertEquals("<AUDIO_START>", marker(frames[0]))
        assertEquals(1026, frames[1].size)
        assertArrayEquals(byteArrayOf(0, 0), frames[1].copyOfRange(0, 2))
        assertArrayEquals(pcm.copyOfRange(0, 1024), frames[1].copyOfRange(2, 1026))
        assertArrayEquals(byteArrayOf(0, 1), frames[2].copyOfRange(0, 2))
        assertArrayEquals(pcm.copyOfRange(1024, 2048), frames[2].copyOfRange(2, 1026))
        assertEquals("<AUDIO_END>", marker(frames[3]))
    }

    @Test
    fun speechWithoutAnswerFailsAfterOneSecond() {
        val manager = openSession()
        manager.startSpeech()
        manager.endSpeech()
        await("no-answer failure") { failures.isNotEmpty() }
        assertEquals("-999 1秒内未返回任何数据，请重试.", failures[0])
    }

    @Test
    fun silenceAfterStartEndsTheSpeech() {
        val manager = openSession()
        manager.silenceTimeoutSeconds = 1
        manager.startSpeech()
        manager.processAudioFrame(ByteArray(640), 0u)
        await("end marker") { frames.any { marker(it) == "<AUDIO_END>" } }
        assertEquals("<AUDIO_START>", marker(frames[0]))
    }

    @Test
    fun noSocketAddressIsReportedBeforeConnecting() {
        KeyStore.instance.keyResult = KeyResult()
        SpeechSessionManager().createSession(null, null, null, callback)
        assertEquals(listOf("-999 请先完成初始化"), failures)
        assertEquals(0, server.requestCount)
    }
}
