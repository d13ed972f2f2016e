/*
 * Drives EApiCore against the shared BackendServer through its callback API, then checks both what
 * the callbacks delivered and the HTTP requests and socket texts the server recorded. signIn runs
 * initCore before every test and blocks until it answers, so each test starts with a stored
 * KeyStore key result. Calls are wrapped in callback, which keeps only the first success or error,
 * and in await, which idles the Robolectric main looper and polls for up to 15 seconds. The server
 * and KeyStore are shared between tests, so several assertions read the last matching request or
 * compare against a count taken before the call.
 */
package com.daltenix.eyeEar.apis

import android.location.Location
import android.os.Looper
import app.logging2.ReportBuilder
import app.logging2.ReportCache
import app.logging2.finishReport
import app.speech2.BackendUrl
import app.store.KeyStore
import backend.BackendServer
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.OverseasConfigModel
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.ChatRequestBody
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.google.gson.JsonParser
import java.io.File
import speech.recognition.SpeechTranslationTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** EApiCore's jobs against the backend stand-in, as the SDK's callers drive them. */
@RunWith(RobolectricTestRunner::class)
class EApiCoreTest {
    /**
     * A getter, so EApiCore.get() is called again on each use instead of being held in a field.
     */
    private val core get() = EApiCore.get()

    @Before
    fun signIn() {
        // Reset before every test, so a count one test sets does not carry into the next.
        server.taskPollsBeforeDone = 0
        server.summaryPollsBeforeDone = 0
        val result = AtomicReference<Any?>()
        // initCore must answer with the success value 1; any error answer fails the test with its
        // text.
        core.initCore(InitBody("AA:BB:CC:00:00:01", "store", language = "en"), { result.set(it) }, { fail("init: $it") })
        // Blocks until the success callback has filled result, running main-looper tasks
        // meanwhile; a sign-in that never answers fails here after 15 seconds.
        assertEquals(1, await("init") { result.get() })
    }

    @Test
    fun initCore_storesTheConfigWithTheAzureKeyAndRegisters() {
        // keyResult is what initCore stored, so the checks below read fields filled from the
        // config and registration.
        val key = KeyStore.instance.keyResult
        assertEquals("AA:BB:CC:00:00:01", key.deviceMac)
        // The config left the Azure key out, so it was asked for with overSeaAk and deviceId.
        assertEquals(OverseasConfigModel("azure-oversea-ak-store", "local-en"), key.overseasConfig)
        // The socket URL stored in the key must be the one this server serves.
        assertEquals(server.wsUrl(), key.wsUrl)
        assertEquals(1, core.getSmartConfigModels()!!.size)
        assertTrue(core.isSupportMultiModelAi())
        // Awaited, because the register request may reach the server after initCore has already
        // answered.
        val register = await("register") { server.requestsTo("/device/register").lastOrNull() }
        assertEquals("AA:BB:CC:00:00:01", json(register.bodyText()).get("deviceId").asString)

        val error = AtomicReference<Any?>()
        // An empty MAC is refused through the error callback, and only the text "mac is required"
        // is required in the message.
        core.initCore(InitBody("", "store"), { fail("no mac must fail") }, { error.set(it) })
        assertTrue(await("init error") { error.get() }.toString().contains("mac is required"))
    }

    @Test
    fun usageReports_finishedReportsAreUploadedOnTheConfiguredInterval() {
        // The session id given here is what the uploaded JSON is matched on below.
        val id = ReportBuilder.createReport("session-1", "ASR_Realtime", KeyStore.instance.keyResult, "", "ak")
        await("report") { ReportCache.reports[id] }
        // finishReport suspends, so it runs in runBlocking; 4000 and 12 must come back as timeLen
        // and takeChar in the upload.
        runBlocking { finishReport(id, 4000, 12) }
        val report = await("upload") {
            // Each upload body is a JSON array of reports, so all uploads so far are flattened and
            // the last entry for session-1 is taken, which keeps reports from other tests out of
            // the match.
            server.requestsTo("/data/upload/hm2").flatMap { JsonParser.parseString(it.bodyText()).asJsonArray }
                .lastOrNull { it.asJsonObject["sessionId"].asString == "session-1" }
        }.asJsonObject
        assertEquals(4000, report.get("timeLen").asInt)
        assertEquals(12, report.get("takeChar").asInt)
    }

    @Test
    fun usageReports_aFlushCancelledInItsRetryWaitDoesNotStopLaterUploads() {
        val backend = System.getProperty(BackendUrl.PROPERTY)
        // Points uploads at port 1 on loopback, so they cannot reach the shared server; the old
        // value is put back in finally.
        System.setProperty(BackendUrl.PROPERTY, "http://127.0.0.1:1")
        try {
            val id = ReportBuilder.createReport("session-2", "ASR_Realtime", KeyStore.instance.keyResult, "", "ak")
            // The report is started on the reports' scope; it is finished once it stands.
            await("report") { ReportCache.reports[id] }
            runBlocking { finishReport(id, 1000, 3) }
            // Flushing runs for half a second against that address and is then disabled, which can
            // cancel a flush while it waits to retry.
            ReportCache.enable(10)
            Thread.sleep(500)
            ReportCache.disable()
        } finally {
            System.setProperty(BackendUrl.PROPERTY, backend)
        }
        // Flushing is enabled again with the real address restored; the report must still arrive,
        // so the cancelled flush must not have stopped later uploads.
        ReportCache.enable(10)
        await("upload") {
            server.requestsTo("/data/upload/hm2").flatMap { JsonParser.parseString(it.bodyText()).asJsonArray }
                .lastOrNull { it.asJsonObject["sessionId"].asString == "session-2" }
        }
    }

    @Test
    fun memory_addFetchEditDelete() {
        // addMemory answers with the new memory id, which the edit, fetch and delete below use;
        // the error callback's code and message become a failure.
        val id = callback<Any?> { ok, err -> core.addMemory("pet", "name:Tom\nage:3", MemoryType.MemoryTypeFact, ok) { c, m -> err("$c $m") } } as String
        // The expected serial is the sign-in MAC "AA:BB:CC:00:00:01" with its colons removed after
        // an "sn-" prefix, giving "sn-AABBCC000001".
        val add = json(server.requestsTo("/memory/add").last().bodyText())
        assertEquals("tenant-store", add.get("tenantCode").asString)
        assertEquals("sn-AABBCC000001", add.get("deviceSn").asString)
        assertEquals("page", add.get("source").asString)
        // "key:value" lines became the content map.
        assertEquals("Tom", add.getAsJsonObject("content").get("name").asString)
        assertEquals("3", add.getAsJsonObject("content").get("age").asString)

        // editeMemory's success callback carries no value, so it is adapted to ok(Unit).
        callback<Any?> { ok, err -> core.editeMemory(id, "cat", "name:Tim", { ok(Unit) }) { c, m -> err("$c $m") } }
        // The fetched rows must hold the edited memory under its new topic, cat.
        @Suppress("UNCHECKED_CAST")
        val rows = callback<Any?> { ok, err -> core.fetchMemory(MemorySource.MemorySourcePage, MemoryType.MemoryTypeFact, 0, 10, ok) { c, m -> err("$c $m") } } as List<MemoryData>
        assertEquals("cat", rows.single { it.memoryId == id }.topic)

        callback<Any?> { ok, err -> core.deleteMemory(id, { ok(Unit) }) { c, m -> err("$c $m") } }
        // A second delete of the same id must come back through the error callback as code 404 and
        // its message; the error is routed into ok so the text can be compared.
        val missing = callback<Any?> { ok, _ -> core.deleteMemory(id, { fail("deleted twice") }) { c, m -> ok("$c $m") } }
        assertEquals("404 memory not found", missing)
    }

    @Test
    fun taggedRequest_withoutAUserRefreshKeyIsSentOnce() {
        // With userRefreshKey cleared, the add must reach the server exactly once, counted against
        // the /memory/add requests made before it.
        KeyStore.instance.updateKeyResult(KeyStore.instance.keyResult.copy(userRefreshKey = null))
        val before = server.requestsTo("/memory/add").size
        callback<Any?> { ok, err -> core.addMemory("pet", "name:Tom", MemoryType.MemoryTypeFact, ok) { c, m -> err("$c $m") } }
        assertEquals(before + 1, server.requestsTo("/memory/add").size)
    }

    @Test
    fun expiredAccessKey_isRefreshedStoredAndTheRequestRetried() {
        // After expireAccessKey the fetch must still succeed, with exactly one /auth/refresh
        // request sent carrying the stored refresh key ur-1.
        server.expireAccessKey()
        val rows = callback<Any?> { ok, err -> core.fetchMemory(null, null, 0, 10, ok) { c, m -> err("$c $m") } }
        assertTrue(rows is List<*>)
        assertEquals(1, server.requestsTo("/auth/refresh").size)
        assertEquals("ur-1", json(server.requestsTo("/auth/refresh")[0].bodyText()).get("refreshKey").asString)
        // The refreshed key is the one the header sends from then on.
        assertEquals(server.currentAccessKey(), KeyStore.instance.keyResult.userAccessKey)
        assertEquals(server.currentAccessKey(), server.requestsTo("/memory/fetch").last().header("authsign"))
    }

    @Test
    fun transcriptionTask_uploadsSubmitsAndPollsToTheListeners() {
        val events = CopyOnWriteArrayList<String>()
        val listener = object : IPollingEvent {
            override fun onEvent(json: String) { events.add(json) }
        }
        core.addPollingEvent(listener)
        // 3200 bytes of counting values; the size reappears in the event text, which ties the
        // event to this file.
        val audio = File.createTempFile("meeting", ".wav").apply { writeBytes(ByteArray(3200) { it.toByte() }) }
        // The upload is read straight after the id arrives, without waiting, so it has been
        // recorded by the time createTranTask answers; the polling event is awaited.
        val taskId = callback<Any?> { ok, _ -> core.createTranTask(TaskBody(audio, "en"), ok) } as String
        assertTrue(taskId, taskId.startsWith("task-"))
        val upload = server.requestsTo("/oss/upload").last().bodyText()
        // The object key carries the upload folder; the store is asked for status 200.
        assertTrue(upload.contains("uploads/${audio.name}"))
        // Takes the value of the success_action_status part from the multipart body: the text
        // after that part's blank line up to the next CRLF.
        val status = Regex("name=\"success_action_status\"[\\s\\S]*?\r\n\r\n(.*?)\r\n").find(upload)!!.groupValues[1]
        assertEquals("200", status)
        val event = await("task event") { events.firstOrNull() }
        assertTrue(event, event.contains("transcription of audio uploads/${audio.name} of 3200 bytes, lang en"))
        val info = callback<Any?> { ok, _ -> core.queryTranTask(TaskInfoBody(taskId), ok) } as String
        assertTrue(info.contains("Completed"))
        // Removed, so this listener stops collecting events from the shared core.
        core.removePollingEvent(listener)

        // A file that does not exist makes createTaskAfterWheel answer with an empty string
        // instead of a task id.
        val none = callback<Any?> { ok, _ -> core.createTaskAfterWheel(TaskBody(File("/no/such.wav"), "en"), ok) }
        assertEquals("", none)
    }

    @Test
    fun meetingSummary_templatesSummaryAiAndById() {
        assertTrue(callback<Any?> { ok, _ -> core.queryMeetingSummaryTemp(ok) }.toString().contains("interview"))
        // The second argument is the error callback and the third the success one; for "Plan.
        // Budget" the summary must come back with status 2 and one bullet per sentence, "- Plan\n-
        // Budget".
        val summary = callback<Any?> { ok, err -> core.queryMeetingSummary(MeetingSummaryBody(1, "Plan. Budget", "en"), { err(it.toString()) }, ok) }.toString()
        val data = json(summary).getAsJsonObject("data")
        assertEquals(2, data.get("status").asInt)
        assertEquals("- Plan\n- Budget", data.get("resultMind").asString)
        // The id from that answer fetches the same summary again.
        assertTrue(callback<Any?> { ok, _ -> core.queryMeetingSummaryByTaksId(data.get("id").asString, ok) }.toString().contains("summary: Plan. Budget"))

        // A null request text is refused through the error callback, routed here into ok so the
        // message can be compared.
        val error = callback<Any?> { ok, _ -> core.queryMeetingSummary(MeetingSummaryBody(1, null, "en"), ok) { fail("no text must fail") } }
        assertEquals("reqTxt is required", error)

        val ai = callback<Any?> { ok, _ -> core.queryMeetingSummaryByAi("notes of the day", ok) }.toString()
        assertTrue(ai, ai.contains("\"content\":\"day \""))
        // The AI summary's request is read back: its second message must have the role user.
        val chat = json(server.requestsTo("/chat/completions").last().bodyText())
        assertEquals("user", chat.getAsJsonArray("messages")[1].asJsonObject.get("role").asString)
    }

    @Test
    fun images_recognisedAndTranslated() {
        // A URL is passed with stream false; the answer must show the question followed directly
        // by "en-US" for the input language "en".
        val remote = callback<Any?> { ok, _ -> core.recognitionImage(image("http://pics/cat.png"), "en", ok) }.toString()
        assertTrue(remote, remote.contains("image http://pics/cat.png asked: what is thisen-US"))

        // A local path makes image set stream true, so recognitionImageV2 uploads the file, names
        // an /oss/upload/uploads/ path in its answer and must have requested /oss/stsOverseas.
        val local = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(64) { 7 }) }
        val v2 = callback<Any?> { ok, _ -> core.recognitionImageV2(image(local.path), ok) }.toString()
        assertTrue(v2, v2.contains("/oss/upload/uploads/"))
        assertTrue(server.requestsTo("/oss/stsOverseas").isNotEmpty())

        val translated = callback<Any?> { ok, _ -> core.translateImage(image("http://pics/menu.png"), "de", ok) }.toString()
        assertTrue(translated, translated.contains("asked: "))
        assertTrue(translated, translated.contains("de"))
    }

    @Test
    fun textTranslation_sendsTheAzureKeyAndAreaAsAkAndSn() {
        // "hello" to "de" must come back as "[de] hello"; the request carries the Azure key stored
        // at sign-in as ak and the config's second field, local-en, as sn.
        val answer = callback<Any?> { ok, _ -> core.translateOverseas(TranslateBody("hello", "en", "de"), ok) }.toString()
        assertEquals("[de] hello", json(answer).getAsJsonObject("data").get("text").asString)
        val request = server.requestsTo("/translate").last()
        assertEquals("azure-oversea-ak-store", request.queryParam("ak"))
        assertEquals("local-en", request.queryParam("sn"))
    }

    @Test
    fun overseasSpeech_withoutAzureConfigStopsBeforeTheSpeechService() {
        val store = KeyStore.instance
        // An empty OverseasConfigModel removes the Azure settings, so each overseas speech entry
        // point below must end early.
        store.updateKeyResult(store.keyResult.copy(overseasConfigModel = OverseasConfigModel()))
        // No audio may arrive and the finish callback must get false, yet a tracking report
        // carrying tid t-1 is still sent.
        val finished = callback<Any?> { ok, _ -> core.text2AudioInternalOverseas(Text2AudioSilkyBody("hi", "t-1"), { fail("no audio") }, ok) }
        assertEquals(false, finished)
        val track = await("tracking") { server.requestsTo("/tracking/report").lastOrNull() }
        assertEquals("t-1", JsonParser.parseString(track.bodyText()).asJsonArray[0].asJsonObject.get("tid").asString)

        // startInternalAsrOverseas answers with an empty string, and interpretation answers
        // through its error callback with the text expected below.
        assertEquals("", callback<Any?> { ok, _ -> core.startInternalAsrOverseas(null, ok) })
        val error = callback<Any?> { ok, _ -> core.startSimultaneousInterpretationOverseas(SimultaneousInterpretationStreamtrans("zh", "en"), { _, _, _, _ -> }, ok) }
        assertEquals("配置信息为空", error)
    }

    @Test
    fun interpretationTask_translatesRecognisedTextForItsListeners() {
        // What the task does with a recogniser result (the speech service itself is not reached).
        val translations = CopyOnWriteArrayList<String>()
        // Only the translation callback records anything; the error callback fails the test.
        val task = SpeechTranslationTask("task-7", SimultaneousInterpretationStreamtrans("en", "de"),
            { _, _, _, _ -> }, { _, _, _, _ -> }, { reason, map, id, index, text -> translations.add("$reason $map $id $index $text") },
            {}, {}, { fail("error: $it") }, {})
        // buildResultJson makes a recogniser result for "good morning"; the callback must then get
        // the reason, the language-to-text map, the task id, index 0 and the source text, in that
        // order.
        task.handleAsrResult(SpeechTranslationTask.buildResultJson("good morning", "1", 0, 0, 0))
        assertEquals("TranslatingSpeech {de=[de] good morning} task-7 0 good morning", await("translation") { translations.firstOrNull() })
        val request = server.requestsTo("/translate").last()
        // The expected subscription key is "translate-" followed by the colon-free sign-in MAC.
        assertEquals("translate-AABBCC000001", request.header("Ocp-Apim-Subscription-Key"))
        assertEquals("local", request.header("Ocp-Apim-Subscription-Region"))
    }

    @Test
    fun streamInterpretation_opensTheSpeechSdkLogAndStopsAtTheSpeechService() {
        // The SDK opens app_logs/microsoft.log (not SPXERR_FILE_OPEN_FAILED), then its Azure connection fails.
        val body = SimultaneousInterpretationStreamtrans("zh", "en")
        // The call must answer through its fifth argument; anything reaching the error callback
        // becomes a failure.
        assertEquals(true, callback<Any?> { ok, err -> core.startSimultaneousInterpretationOverseas(body, { _, _, _, _ -> }, { err("$it") }, {}, { ok(true) }) })
        // Stopped, so the interpretation does not outlive this test.
        core.stopSimultaneousInterpretationOverseas()
    }

    @Test
    fun chat_answersAndIsRefusedWithoutAiSupport() {
        // The reply must quote the request's content JSON, escaped once more inside the answer
        // string.
        val answer = callback<Any?> { ok, err -> core.chatWithBodyOverseasNew(NetChatBody("r1", 1, ChatRequestBody.Oversea("hi")), result(ok, err)) }.toString()
        assertTrue(answer, answer.contains("reply to: {\\\"content\\\":\\\"hi\\\"}"))

        val store = KeyStore.instance
        // With isSupportAi off in the stored key, the chat must be refused through onFail with
        // code -1.
        store.updateKeyResult(store.keyResult.copy(supportFun = store.keyResult.supportFun!!.copy(isSupportAi = false)))
        val refused = callback<Any?> { ok, _ -> core.chatWithBodyOverseasNew(NetChatBody(param = ChatRequestBody.Oversea("hi")), result({ fail("refused") }, ok)) }
        assertTrue(refused.toString().startsWith("-1 "))
    }

    @Test
    fun multimodalSession_createdAnsweredAndClosed() {
        val messages = CopyOnWriteArrayList<String>()
        val failures = CopyOnWriteArrayList<String>()
        // messages collects onMessage texts and failures collects "code reason" strings from
        // onFailure.
        core.createSession(null, null, null, smart(messages, failures))
        await("session.created") { messages.firstOrNull { it.contains("session.created") } }
        assertTrue(core.sessionIsCreated())
        // The closing quote in the search keeps session.created frames from matching; the create
        // frame must carry the stored wsToken and the tenant code.
        val create = json(server.socketTexts.last { it.contains("session.create\"") })
        assertEquals(KeyStore.instance.keyResult.wsToken, create.get("token").asString)
        assertEquals("tenant-store", create.get("tenant_code").asString)

        // The answer must echo the input type and text as "input_text: hello there".
        core.requestToRespond(Session(session_id = "s1", payload = SessionPayload("input_text", SessionParameters("hello there"))))
        val answer = await("answer") { messages.firstOrNull { it.contains("response.created") } }
        assertTrue(answer, answer.contains("input_text: hello there"))

        // Audio goes out as numbered frames between the start and end markers; an empty final
        // chunk ends the speech.
        core.startSpeech(MGAudioInputMode.MGAudioInputModeManual)
        core.sendSpeechAudioData(ByteArray(2048) { 1 })
        core.sendSpeechAudioData(ByteArray(0), true)
        // The reply to the recognised audio must contain "heard" and be a response.created
        // message.
        val heard = await("recognised") { messages.firstOrNull { it.contains("heard") } }
        assertTrue(heard, heard.contains("response.created"))
        core.stopSession(Session())
        // stopSession must put a session.close frame on the socket.
        assertTrue(await("close") { server.socketTexts.firstOrNull { it.contains("session.close") } }.isNotEmpty())

        // After expireWsToken a new session must fail with a failure starting with 10088; failures
        // is cleared first so only this attempt counts.
        server.expireWsToken()
        failures.clear()
        core.createSession(null, null, null, smart(messages, failures))
        assertTrue(failures.toString(), await("token error") { failures.firstOrNull { it.startsWith("10088") } }.isNotEmpty())
        // Stopped before the next session is created.
        core.stopSession(Session())

        // A token that expires within 8 hours is refreshed before the session is created.
        val store = KeyStore.instance
        // An expiry one hour (3,600,000 ms) away is inside the eight-hour window, so one
        // /device/wsToken/refresh request is expected and the new expiry must lie past now plus 8
        // × 3,600,000 ms.
        store.updateKeyResult(store.keyResult.copy(wsExpriceTime = System.currentTimeMillis() + 3_600_000))
        messages.clear()
        core.createSession(null, null, null, smart(messages, failures))
        await("refreshed session") { messages.firstOrNull { it.contains("session.created") } }
        assertEquals(1, server.requestsTo("/device/wsToken/refresh").size)
        assertTrue(store.keyResult.wsExpriceTime!! > System.currentTimeMillis() + 8 * 3_600_000)
    }

    /**
     * An IAbaseSmart that records only onMessage and onFailure; other events are dropped, and the
     * address and location answers are empty and null.
     */
    private fun smart(messages: MutableList<String>, failures: MutableList<String>) = object : IAbaseSmart {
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

    /**
     * onFail becomes a "code error" string, so a null code shows as "null".
     */
    private fun result(ok: (Any?) -> Unit, err: (String) -> Unit) = object : IResultCallback {
        override fun onSuccess(json: String?) = ok(json)
        override fun onFail(code: Int?, error: String?) = err("$code $error")
    }

    /**
     * stream is true for any path not starting with http, so local files go out as streams and
     * URLs do not.
     */
    private fun image(path: String) = RecognitionImageBody("what is this", path, "q1", "u1", stream = !path.startsWith("http"))

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /** Runs [start] with a success and an error callback and waits for the first answer. */
    private fun <T> callback(start: (ok: (T) -> Unit, err: (String) -> Unit) -> Unit): T {
        // A one-element array lets a null success value be told apart from no answer yet;
        // compareAndSet keeps only the first answer, and an error is stored as an AssertionError.
        val answer = AtomicReference<Array<Any?>>()
        start({ answer.compareAndSet(null, arrayOf(it)) }, { answer.compareAndSet(null, arrayOf(AssertionError(it))) })
        val value = await("answer") { answer.get() }[0]
        // Thrown on the test thread, so an error reported from a callback thread still fails the
        // test.
        if (value is AssertionError) throw value
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Polls get every 5 ms until it returns non-null, idling the main looper each round so posted
     * callbacks run; after 15 seconds it fails, naming what.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(5)
        }
        fail("$what: no answer")
        // Not reached, since fail throws; it only lets the function end without a value of T.
        throw IllegalStateException()
    }

    companion object {
        /**
         * Read through BackendServer.shared() on every access.
         */
        private val server: BackendServer get() = BackendServer.shared()
    }
}
