/*
 * Drives the SDK through its Flutter method channel and event channel under Robolectric, checking
 * the requests and socket texts recorded by the shared BackendServer. Each test calls methods on
 * CHANNEL through call, whose result carries either a value or a FlutterException. It waits for
 * named events on EVENTS by idling the main looper until one appears among the recorded events.
 * The tests cover initialize and release, refusals for bad arguments or state, an AI session's
 * text, speech and visual answers, overriding session ids, interpretation start, stop and usage
 * reporting, and the meeting summary. The SDK object outlives each test, so setup listens on the
 * events channel and teardown clears its initialized flag.
 */
package app.talretec

import android.graphics.Bitmap
import android.os.Looper
import app.speech2.MsSdkTaskProvider
import app.store.KeyStore
import backend.BackendServer
import com.daltenix.eyeEar.data.OverseasConfigModel
import com.fentelor.kunjing.app.ChannelTestBase
import com.google.gson.JsonParser
import io.flutter.plugin.common.FlutterException
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prilaza.sdk.action.SdkFlutterPlugin

/**
 * The little-fan SDK's jobs through little_fan_sdk as the start registers it, against the backend
 * stand-in: initialize/release, the AI session (text, and the glasses' thumbnail answering a
 * visual question), the simultaneous interpretation up to the Azure speech service's connection.
 */
@RunWith(RobolectricTestRunner::class)
class TalreTecSdkTest : ChannelTestBase() {
    private lateinit var server: BackendServer

    @Before
    fun listen() {
        server = BackendServer.shared()
        // Subscribes to the events channel before any method call, so events those calls trigger
        // are recorded for awaitEvent.
        call(EVENTS, "listen", null)
    }

    @After
    fun uninitialize() {
        // The SDK is a process-wide object that release leaves initialized; each test starts as a
        // fresh process would.
        TalreTecSdk.initialized = false
    }

    /** The first value [get] gives, running the main looper until it came. */
    private fun <T> await(what: () -> String, get: () -> T?): T {
        // Idles the main looper on each pass so posted callbacks and channel replies run on this
        // thread, then returns the first non-null value get yields. After 15 s it fails, building
        // the message only then.
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.yield()
        }
        throw AssertionError("no ${what()}")
    }

    /** The data of the first event with this name. */
    private fun awaitEvent(name: String): Any? = await({ "$name in ${events.map { (it[1] as? Map<*, *>)?.get("event") }}" }) {
        events.firstOrNull { it[0] == EVENTS && (it[1] as Map<*, *>)["event"] == name }?.let { it[1] as Map<*, *> }
    }["data"]

    private fun initialize() {
        // initialize answers true at once, but success arrives later as onInitSuccess; waiting for
        // it means later calls see an initialized SDK.
        assertEquals(true, call(CHANNEL, "initialize", mapOf("macAddress" to "AA:BB:CC:DD:EE:FF", "channel" to "ch1")).value)
        awaitEvent("onInitSuccess")
    }

    private fun createAiSession() {
        assertEquals(true, call(CHANNEL, "createAiSession", mapOf("language" to "zh-CN", "autoPlayAudio" to false)).value)
        awaitEvent("onAiSessionReady")
    }

    @Test
    fun initializeSignsInAndReleaseDropsTheSession() {
        // Without macAddress, initialize is rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", (call(CHANNEL, "initialize", mapOf("channel" to "ch1")).error as FlutterException).code)
        // The server is shared across tests, so the earlier count picks out this test's own
        // sign-in request.
        val before = server.requestsTo("/device/init").size
        initialize()
        assertTrue(TalreTecSdk.isInitialized())
        // The sign-in body carries the MAC address passed to initialize.
        assertTrue(server.requestsTo("/device/init")[before].bodyText().contains("AA:BB:CC:DD:EE:FF"))
        assertEquals(true, call(CHANNEL, "release", null).value)
        assertNull(TalreTecSdk.session)
        assertNull(TalreTecSdk.playbackTrack)
    }

    @Test
    fun aiSessionOpensAndAnswersText() {
        initialize()
        createAiSession()
        val current = call(CHANNEL, "getCurrentAiSession", null).value as Map<*, *>
        assertTrue((current["sessionId"] as String).startsWith("session-"))
        assertEquals(true, call(CHANNEL, "sendTextMessage", mapOf("text" to "hello")).value)
        // The server's answer echoes the input type and text, which shows the text reached it.
        assertTrue((awaitEvent("onAiMessageFinished") as String).contains("answer to input_text: hello"))
        assertEquals(true, call(CHANNEL, "stopAiSession", mapOf("force" to true)).value)
        // After a forced stop there is no current session, so the call answers null.
        assertNull(call(CHANNEL, "getCurrentAiSession", null).value)
    }

    @Test
    fun glassesThumbnailAnswersThePendingVisualQuestion() {
        initialize()
        createAiSession()
        // Takes the plugin the activity's Flutter engine registered, to reach its handlers
        // directly.
        val start = activity.flutterEngine!!.plugins.get(SdkFlutterPlugin::class.java) as SdkFlutterPlugin
        val plugin = start.prilaZaHandler!!
        // As a visual_qa intention leaves it.
        plugin.pendingVisualQaPrompt = "what is this"
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        // Invoking the glasses handler's wifiCallbackA with JPEG bytes delivers an image as the
        // glasses would.
        start.glassHandler!!.wifiCallbackA!!.invoke(jpeg.toByteArray())
        assertEquals("what is this", (awaitEvent("onAiVisualQa") as Map<*, *>)["prompt"])
        // The pending prompt is consumed once the image answers it.
        assertNull(plugin.pendingVisualQaPrompt)
        // The answer names visual_qa, the prompt and a single image.
        assertTrue((awaitEvent("onAiMessageFinished") as String).contains("answer to visual_qa: what is this (1 images)"))
    }

    @Test
    fun interpretationAndSessionAreRefusedBeforeInitialize() {
        val signIns = server.requestsTo("/device/init").size
        val socketTexts = server.socketTexts.size
        // Interpretation is refused with false and an error event, while createAiSession below
        // answers true yet reports onAiFailure.
        assertEquals(false, call(CHANNEL, "startSimultaneousInterpretation", mapOf("fromLanguage" to "zh-CN", "toLanguage" to "en-US")).value)
        assertEquals("startSimultaneousInterpretation failed: sdk is not initialized", (awaitEvent("onSimultaneousError") as Map<*, *>)["message"])
        assertEquals(true, call(CHANNEL, "createAiSession", emptyMap<String, Any>()).value)
        assertEquals("sdk is not initialized", (awaitEvent("onAiFailure") as Map<*, *>)["reason"])
        // Neither refusal reached the server: the sign-in and socket-text counts are unchanged.
        assertEquals(signIns, server.requestsTo("/device/init").size)
        assertEquals(socketTexts, server.socketTexts.size)
    }

    @Test
    fun interpretationStopsAtTheAzureConfigCheck() {
        initialize()
        // The Azure speech service can't be had: without its config the task stops before it.
        val store = KeyStore.instance
        // Replacing the overseas config with an empty model makes the task fail its config check
        // after it has started.
        store.updateKeyResult(store.keyResult.copy(overseasConfigModel = OverseasConfigModel()))
        val external = mapOf("fromLanguage" to "zh-CN", "toLanguage" to "en-US", "useInternalAudioRecord" to false, "saveTranslatedAudioToFile" to false)
        assertEquals(true, call(CHANNEL, "startSimultaneousInterpretation", external).value)
        // The task's error can stop the interpretation, clearing taskId, before this line runs.
        assertTrue(((awaitEvent("onSimultaneousStarted") as Map<*, *>)["taskId"] as String).isNotEmpty())
        // The error message is the task's own fixed text.
        assertEquals("配置信息为空", (awaitEvent("onSimultaneousError") as Map<*, *>)["message"])
        assertEquals(true, call(CHANNEL, "stopSimultaneousInterpretation", null).value)
        awaitEvent("onSimultaneousStopped")
        // After stopping, taskId is empty, and writing audio is refused with false.
        assertEquals("", TalreTecSdk.taskId)
        assertEquals(false, call(CHANNEL, "writeSimultaneousInterpretationAudio", mapOf("bytes" to ByteArray(1280))).value)
    }

    @Test
    fun interpretationFeedsTheRecognizerAndItsStopReportsTheUsageOnce() {
        initialize()
        val external = mapOf("fromLanguage" to "zh-CN", "toLanguage" to "en-US", "useInternalAudioRecord" to false, "saveTranslatedAudioToFile" to false)
        assertEquals(true, call(CHANNEL, "startSimultaneousInterpretation", external).value)
        val task = MsSdkTaskProvider.instance.currentTask!!
        // Polls until the task's recognizer is set, so the audio written next has a recognizer to
        // feed.
        await({ "recognizer" }) { task.recognizer }
        // The 32000 bytes are the one second of audio that the usage report records as timeLen
        // 1000.
        assertEquals(true, call(CHANNEL, "writeSimultaneousInterpretationAudio", mapOf("bytes" to ByteArray(32000))).value)
        assertEquals(true, call(CHANNEL, "stopSimultaneousInterpretation", null).value)
        // The usage report (1 s of audio) goes out with the next upload of the finished reports.
        val reports = await({ "usage report" }) {
            // Each upload body is a JSON array. Reports from all uploads are flattened and
            // filtered to this task's session, and an empty result maps to null so await keeps
            // polling.
            server.requestsTo("/data/upload/hm2").flatMap { JsonParser.parseString(it.bodyText()).asJsonArray }
                .filter { it.asJsonObject["sessionId"].asString == task.sessionId }.ifEmpty { null }
        }
        // A single report shows the stop reported usage once.
        assertEquals(listOf(1000), reports.map { it.asJsonObject["timeLen"].asInt })
        // The task's coroutine job has ended after the stop.
        assertFalse(task.job.isActive)
    }

    @Test
    fun speechIsHeardThroughTheChannelUntilAiChatIsSuppressed() {
        initialize()
        createAiSession()
        // The session starts the first utterance; startSpeech starts the next one.
        assertEquals(true, call(CHANNEL, "sendSpeechAudio", mapOf("bytes" to ByteArray(2048))).value)
        // A 2048-byte chunk and then an empty finishing chunk count as two frames totalling 2048
        // bytes in the server's reply.
        assertEquals(true, call(CHANNEL, "sendSpeechAudio", mapOf("bytes" to ByteArray(0), "isFinish" to true)).value)
        assertTrue((awaitEvent("onAiMessageFinished") as String).contains("heard 2 frames, 2048 bytes"))
        // Clearing events lets awaitEvent find the next turn's finish rather than the first one.
        events.clear()
        assertEquals(true, call(CHANNEL, "startSpeech", null).value)
        assertEquals(true, call(CHANNEL, "sendSpeechAudio", mapOf("bytes" to ByteArray(1024), "isFinish" to true)).value)
        assertTrue((awaitEvent("onAiMessageFinished") as String).contains("heard 1 frames, 1024 bytes"))
        // Suppressed chat stops the session and refuses audio without starting another one.
        assertEquals(true, call(CHANNEL, "setAiChatSuppressed", mapOf("suppressed" to true)).value)
        assertNull(call(CHANNEL, "getCurrentAiSession", null).value)
        events.clear()
        // While chat is suppressed, audio is refused with false.
        assertEquals(false, call(CHANNEL, "sendSpeechAudio", mapOf("bytes" to ByteArray(1024))).value)
        val plugin = (activity.flutterEngine!!.plugins.get(SdkFlutterPlugin::class.java) as SdkFlutterPlugin).prilaZaHandler!!
        // The socket's close, when it has come back already, marks the stopped session closed.
        assertTrue(plugin.sessionState, plugin.sessionState in setOf("stopped", "closed"))
        // Allowed again, audio without a session opens one (the chunk itself is not kept).
        assertEquals(true, call(CHANNEL, "setAiChatSuppressed", mapOf("suppressed" to false)).value)
        assertEquals(false, call(CHANNEL, "sendSpeechAudio", mapOf("bytes" to ByteArray(1024))).value)
        // events were cleared before suppression, so this onAiSessionReady can only come from the
        // newly opened session.
        awaitEvent("onAiSessionReady")
    }

    @Test
    fun setAiSessionIsWhatTheNextMessageCarries() {
        initialize()
        createAiSession()
        assertEquals(true, call(CHANNEL, "setAiSession", mapOf("sessionId" to "s-given", "eventId" to "e-given")).value)
        // setAiSession replaces the ids that getCurrentAiSession reports.
        assertEquals(mapOf("sessionId" to "s-given", "eventId" to "e-given"), call(CHANNEL, "getCurrentAiSession", null).value)
        // Counting earlier socket texts restricts the search below to this message's texts.
        val sent = server.socketTexts.size
        assertEquals(true, call(CHANNEL, "sendTextMessage", mapOf("text" to "again")).value)
        awaitEvent("onAiMessageFinished")
        val submit = server.socketTexts.drop(sent).first { it.contains("input_text.submit") }
        // The submit carries the event id given to setAiSession.
        assertTrue(submit, submit.contains("\"event_id\":\"e-given\""))
    }

    @Test
    fun meetingSummaryIsAnsweredFromTheBackend() {
        initialize()
        server.summaryPollsBeforeDone = 0
        val answer = call(CHANNEL, "queryMeetingSummary", mapOf("text" to "Plan. Budget", "language" to "en")).value as Map<*, *>
        // The summary comes back as bullet lines, one per sentence: "Plan. Budget" gives "-
        // Plan\n- Budget".
        assertEquals("- Plan\n- Budget", answer["resultMind"])
        // Blank text, here a single space with no language, is rejected with
        // QUERY_MEETING_SUMMARY_ERROR.
        assertEquals("QUERY_MEETING_SUMMARY_ERROR", (call(CHANNEL, "queryMeetingSummary", mapOf("text" to " ")).error as FlutterException).code)
    }

    @Test
    fun visualQuestionThroughTheChannelHoldsOffAPlainStopUnlessItFails() {
        initialize()
        createAiSession()
        val image = java.io.File(activity.cacheDir, "question.jpg")
        // Writes a real JPEG into the cache so the channel receives a readable image path.
        image.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        assertEquals(true, call(CHANNEL, "sendVisualQuestion", mapOf("imagePath" to image.path, "prompt" to "which color")).value)
        assertTrue((awaitEvent("onAiMessageFinished") as String).contains("answer to visual_qa: which color (1 images)"))
        // The answer may still be playing: only a forced stop ends the session now.
        assertEquals(false, call(CHANNEL, "stopAiSession", null).value)
        assertTrue((call(CHANNEL, "getCurrentAiSession", null).value as Map<*, *>).isNotEmpty())
        // A question that fails has no answer to wait for: its failure ends the hold.
        assertEquals(true, call(CHANNEL, "sendVisualQuestion", mapOf("imagePath" to image.path + ".missing", "prompt" to "which color")).value)
        assertEquals("sendVisualQuestion failed: image is empty", (awaitEvent("onAiFailure") as Map<*, *>)["reason"])
        // After that failure, a plain stop is accepted and the session ends.
        assertEquals(true, call(CHANNEL, "stopAiSession", null).value)
        assertNull(call(CHANNEL, "getCurrentAiSession", null).value)
    }

    companion object {
        /**
         * These names must match the channels the plugin registers, or call and the event matching
         * find nothing.
         */
        const val CHANNEL = "com.fentelor.kunjing.app/little_fan_sdk"
        const val EVENTS = "com.fentelor.kunjing.app/little_fan_sdk_events"
    }
}
