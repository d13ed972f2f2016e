/*
 * Runs each cloud feature end to end through ObtuneSdk against CloudServiceStandIn, a local server
 * shared by the class. Setup turns on host routing to that server and starts the SDK with
 * initAsync. The routing function it passes skips the licence and returns one provider config,
 * holding token tok plus an app id and key, for every capability. Each test calls one public SDK
 * method, completes a CompletableFuture from its listener, and checks the result and what the
 * server logged in received and receivedHeaders. Teardown destroys the SDK and puts routing and
 * the base-URL property back.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.obdanix.live.ApiResponse;
import ai.obdanix.live.BotMessageEvent;
import ai.obdanix.live.ChatListener;
import ai.obdanix.live.ConnectionConfig;
import ai.obdanix.live.SessionConfig;
import ai.obdanix.live.ConversationTurn;
import ai.obdanix.live.FileUploadRequest;
import ai.obdanix.live.ResponseCallback;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.ResponseCallback2;
import ai.obdanix.live.ServiceConfig;
import ai.obdanix.live.SegmentResult;
import ai.obdanix.live.SessionInfo;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioFormat2;
import ai.obdanix.protocol.AudioFormat3;
import ai.obdanix.protocol.ChatChunk;
import ai.obdanix.protocol.DocumentResult;
import ai.obdanix.protocol.DocumentTranslation;
import ai.obdanix.protocol.ImageEditRequest;
import ai.obdanix.protocol.ImageGeneration;
import ai.obdanix.protocol.PromptRequest;
import ai.obdanix.protocol.SentenceTimings;
import ai.obdanix.protocol.VoiceConfig;
import ai.obdanix.protocol.TranscriptionRequest;
import ai.obdanix.protocol.TranscriptionResult;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechRecognitionConfig;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.TranscriptionResult2;
import android.os.Looper;
import app.endpoint.ObtuneSdk;
import app.endpoint.ResultListener;
import app.intent.AlarmIntent;
import app.intent.IntentRecognitionConfig;
import app.intent.RecognitionListener;
import cloud.CloudServiceStandIn;
import com.telmeza.obtunesdk.core.config.CapabilityRouting;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import provider.FixedChannelProviderFactory;
import provider.ProviderConfig;
import sdk.api.AudioStream;
import sdk.api.EventObserver;
import sdk.api.RecognitionCallback;
import sdk.api.RecognitionEventListener;
import sdk.api.RecognitionSession;
import sdk.api.ResultObserver;
import sdk.api.StateObserver;
import sdk.api.ResponseObserver;
import sdk.api.StreamObserver;
import sdk.api.SynthesisListener;

/**
 * One test per cloud job, through ObtuneSdk's public calls against the local stand-in: the SDK is
 * started behind the licence, with a provider config that holds a token as after a good licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudServicesTest {
    /**
     * Source and target languages; the server's replies echo the target code, as in "[de-DE] "
     * before translated text.
     */
    private static final LanguageCode EN = new LanguageCode("en-US");
    private static final LanguageCode DE = new LanguageCode("de-DE");
    /**
     * Static because CloudServiceStandIn.shared() hands out one server; its logs grow across
     * tests, so tests look for their own entries or take the last one.
     */
    private static CloudServiceStandIn server;
    private ObtuneSdk sdk;
    /**
     * Read when JUnit builds the instance for each test, before setup, so teardown can restore the
     * property as it was.
     */
    private final String previousBaseUrl = System.getProperty(CloudServiceStandIn.BASE_URL_PROPERTY);
    private boolean wasRouted;
    private String previousRoute;

    @Before
    public void behindTheLicence() throws Exception {
        // Routing state is saved first so that restoreRouting can undo setRoutingHost and
        // setHostRoutingEnabled.
        wasRouted = ObtuneSdk.isHostRoutingEnabled();
        previousRoute = LangHostRouter.currentBaseUrl();
        server = CloudServiceStandIn.shared();
        // Routed explicitly: the base-URL setting turns routing on only when its value changes.
        ObtuneSdk.setRoutingHost(server.baseUrl());
        ObtuneSdk.setHostRoutingEnabled(true);
        // Set to the SDK on success or to the Throwable on failure; the assert below tells which
        // one arrived.
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The routing function ignores context, device and product and returns the same
        // CapabilityRouting every time, with telmeza in all seven capability slots.
        ObtuneSdk.initAsync(RuntimeEnvironment.getApplication(), "AA-BB-CC-DD-EE-FF", "P1", new FixedChannelProviderFactory(),
                (ctx, deviceId, productCode) -> new CapabilityRouting(Collections.singletonList(config()),
                        "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza"),
                Executors.newSingleThreadExecutor(), new ResultListener() {
                    @Override public void onResult(ObtuneSdk result) { outcome.set(result); }
                    @Override public void onError(Throwable error) { outcome.set(error); }
                });
        long deadline = System.currentTimeMillis() + 20_000;
        // The main looper is idled during the wait so that anything initAsync posts there runs;
        // the wait stops after 20 s.
        while (outcome.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof ObtuneSdk);
        sdk = (ObtuneSdk) outcome.get();
    }

    /** Leaves routing and the base-URL setting as they were, so later classes route their own way. */
    @After
    public void restoreRouting() {
        // Destroyed first so that no SDK from this test outlives the routing it used.
        ObtuneSdk.destroy();
        ObtuneSdk.setRoutingHost(previousRoute);
        ObtuneSdk.setHostRoutingEnabled(wasRouted);
        // A property that was unset is cleared rather than set, because System.setProperty rejects
        // a null value.
        if (previousBaseUrl == null) {
            System.clearProperty(CloudServiceStandIn.BASE_URL_PROPERTY);
        } else {
            System.setProperty(CloudServiceStandIn.BASE_URL_PROPERTY, previousBaseUrl);
        }
    }

    /**
     * The server later sees token tok as "Bearer tok", and the app id and key arrive as x-app-key
     * and x-app-secret; both finishSilenceFrames options are set to "0".
     */
    private static ProviderConfig config() {
        return new ProviderConfig.Builder("telmeza").putOption("telmeza.token", "tok")
                .setAppId("app-1").setApiKey("secret-1")
                .putOption("telmeza.asr.finishSilenceFrames", "0")
                .putOption("telmeza.interpret.finishSilenceFrames", "0").build();
    }

    @Test
    public void serviceHostsGoToTheStandInWithPlainSchemes() {
        // The server's host and port without the scheme, so each expected URL can be rebuilt with
        // the scheme its service uses.
        String base = server.baseUrl().replace("http://", "");
        TokenResolver resolver = new TokenResolver(new ProviderConfig.Builder("telmeza").build());
        assertEquals("ws://" + base + "/ws/v1/asr", resolver.endpointFor(ApiService.ASR));
        assertEquals("ws://" + base + "/ws/voice/translate", resolver.endpointFor(ApiService.VOICE_TRANSLATE));
        assertEquals("http://" + base + "/v1/translate", resolver.endpointFor(ApiService.TRANSLATE));
        // A trailing slash, if there is one, is stripped before comparing.
        assertEquals("http://" + base, resolver.endpointFor(ApiService.MEMORY_CONVERSATION).replaceAll("/$", ""));
        // A URL on a host the router does not handle comes back unchanged.
        assertEquals("https://elsewhere.example/x", LangHostRouter.routeUrl("https://elsewhere.example/x"));
    }

    @Test
    public void aRoutedUrlKeepsAnEncodedAmpersandInItsQuery() {
        // If the router decoded %26, the query would split into q=a and a stray b parameter.
        assertEquals(server.baseUrl() + "/v1/translate?q=a%26b", LangHostRouter.routeUrl("https://lang.acme.example/v1/translate?q=a%26b"));
    }

    @Test
    public void tokensComeFromTheServiceOptionThenTheCommonOptionThenTheApiKey() {
        ProviderConfig all = new ProviderConfig.Builder("telmeza").setApiKey("key")
                .putOption("telmeza.token", "common").putOption("telmeza.asr.token", "asr").build();
        TokenResolver resolver = new TokenResolver(all);
        // The ASR-specific option wins over the common token; TTS has no option of its own and
        // takes the common one; with neither option set, the API key is used.
        assertEquals("asr", resolver.resolveToken(ApiService.ASR));
        assertEquals("common", resolver.resolveToken(ApiService.TTS));
        assertEquals("key", new TokenResolver(new ProviderConfig.Builder("telmeza").setApiKey("key").build())
                .resolveToken(ApiService.TTS));
        // The URL already has a query, so the token is joined with & rather than ?.
        assertEquals("ws://h/x?a=1&token=t", TokenResolver.appendToken("ws://h/x?a=1", "t"));
    }

    /** 20 ms of a 440 Hz tone, 16 kHz mono PCM16 little-endian. */
    private static byte[] toneFrame() {
        // 320 samples of 2 bytes each, and at 16 kHz 320 samples last 20 ms; an amplitude of 8000
        // stays well inside the 16-bit range.
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Low byte first, then the high byte, for little-endian order.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Start messages of recognition streams the stand-in got; a finish before its stream opened drops the audio. */
    private static long asrStarts() {
        // Counts everything the server received since it started, so callers compare against a
        // count taken just before their own stream opens.
        return server.received.stream().filter(m -> m.contains("\"mode\":\"asr\"")).count();
    }

    private static void awaitAsrStarts(long count) throws InterruptedException {
        // Polls every 5 ms and gives up without failing after 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (asrStarts() < count && System.currentTimeMillis() < deadline) Thread.sleep(5);
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // Ten seconds per result keeps a lost callback from hanging the test.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static SpeechRecognitionConfig pcm() {
        // 16 kHz mono PCM16 in English, matching toneFrame, with both boolean flags off.
        return new SpeechRecognitionConfig(EN, new AudioSpec(16000, 1, AudioFormat2.PCM_16BIT), false, false);
    }

    @Test
    public void aPreparedSynthesisConnectionSpeaksOneOpusFramePerCharacterAndStopClosesIt() throws Exception {
        // The server answers "hello" with one chunk per character, so five chunks come back; the
        // last one holds 640 bytes.
        SpeechSynthesisRequest request = new SpeechSynthesisRequest("hello", EN, 1f, 1f,
                new AudioSpec(16000, 1, AudioFormat2.PCM_16BIT));
        prepareSynthesis(request);
        CompletableFuture<AudioSequence> done = new CompletableFuture<>();
        sdk.synthesize(request, new SynthesisListener() {
            @Override public void onSynthesisStart(AudioChunk2 header) {}
            // The first onAudio carries the whole sequence, so the future completes there.
            @Override public void onAudio(AudioSequence chunk) { done.complete(chunk); }
            @Override public void onError(Throwable throwable) { done.completeExceptionally(throwable); }
        });
        AudioSequence audio = await(done);
        assertEquals(5, audio.getChunks().size());
        assertEquals(640, audio.getChunks().get(4).getData().length);
        // The text went over the prepared connection.
        assertTrue(server.received.toString(), server.received.contains("{\"type\":\"text\",\"text\":\"hello\"}"));

        // A stop closes the prepared connection.
        prepareSynthesis(request);
        // A stop right after a fresh prepare must close that connection; the server logs the close
        // as code 1000 with reason stop.
        sdk.stopSynthesis();
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.received.contains("close 1000 stop") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(server.received.toString(), server.received.contains("close 1000 stop"));
    }

    /** Prepares a synthesis connection and waits until the stand-in has told it its format. */
    private void prepareSynthesis(SpeechSynthesisRequest request) throws InterruptedException {
        sdk.prepareSynthesis(request);
        // prewarmSessionOf reaches the service's prepared session so the loop can watch its ready
        // flag.
        TtsSession prepared = TtsService.prewarmSessionOf((TtsService) sdk.getSpeechSynthesisService());
        // Polls ready every 5 ms for up to 10 s and does not fail when the time runs out.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!prepared.ready && System.currentTimeMillis() < deadline) Thread.sleep(5);
    }

    @Test
    public void streamingRecognitionReportsTheAudioItSent() throws Exception {
        CompletableFuture<TranscriptionResult2> fin = new CompletableFuture<>();
        CompletableFuture<ai.obdanix.protocol.CompletionState> state = new CompletableFuture<>();
        // Taken before the session opens, so awaitAsrStarts waits for this test's stream only.
        long starts = asrStarts();
        RecognitionSession session = sdk.startRealtimeRecognition(pcm(), new RecognitionEventListener() {
                    @Override public void onResult(TranscriptionResult2 result) {}
                    @Override public void onFinalResult(TranscriptionResult2 result) { fin.complete(result); }
                    @Override public void onError(Throwable error) { fin.completeExceptionally(error); }
                    @Override public void onState(ai.obdanix.protocol.CompletionState s) { state.complete(s); }
                });
        // Ten 20 ms frames are written before start, so the server later reports 10 frames and 200
        // ms.
        for (int i = 0; i < 10; i++) session.write(toneFrame());
        // session.start() waits until the server has this stream's start message, since by the
        // asrStarts note a finish before the stream opened drops the audio.
        awaitAsrStarts(starts + 1);
        session.start();
        assertEquals("heard 10 frames 200 ms sound lang=en-US", await(fin).getSegments().get(0).getText());
        // The state listener must see COMPLETED once the final result is in.
        assertEquals(ai.obdanix.protocol.CompletionState.COMPLETED, await(state));
    }

    @Test
    public void aCancelledRecognitionOpensNoStreamForLaterAudio() {
        RecognitionSession session = sdk.startRealtimeRecognition(pcm(), new RecognitionEventListener() {
                    @Override public void onResult(TranscriptionResult2 result) {}
                    @Override public void onFinalResult(TranscriptionResult2 result) {}
                    @Override public void onError(Throwable error) {}
                });
        // After a cancel, the later write and start open no stream, so the session never counts as
        // started.
        session.cancel();
        session.write(toneFrame());
        session.start();
        assertTrue(!session.isStarted());
    }

    @Test
    public void oneShotRecognitionUploadsTheRecordingAndReportsWhatWasHeard() throws Exception {
        java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
        // Ten tone frames, 200 ms in all, sent in a single upload.
        for (int i = 0; i < 10; i++) audio.write(toneFrame());
        CompletableFuture<TranscriptionResult2> heard = new CompletableFuture<>();
        sdk.recognizeAudio(pcm(), audio.toByteArray(), new RecognitionCallback() {
                    @Override public void onResult(TranscriptionResult2 result) { heard.complete(result); }
                    @Override public void onFinalResult(TranscriptionResult2 result) { heard.complete(result); }
                    @Override public void onError(Throwable error) { heard.completeExceptionally(error); }
                });
        TranscriptionResult2 result = await(heard);
        assertTrue(result.isFinished());
        assertEquals("heard 10 frames 200 ms sound lang=en-US", result.getSegments().get(0).getText());
        // One-shot recognition goes over HTTP rather than a streaming socket, and it carries the
        // config's token.
        assertTrue(server.received.toString(), server.received.contains("POST /v1/asr/once"));
        assertEquals("Bearer tok", server.receivedHeaders.get(server.receivedHeaders.size() - 1).get("Authorization"));
    }

    @Test
    public void fileRecognitionFeedsNumberedChunksIntoOneStreamAndRefusesOlderOnes() throws Exception {
        CompletableFuture<TranscriptionResult2> fin = new CompletableFuture<>();
        CompletableFuture<Throwable> refused = new CompletableFuture<>();
        RecognitionCallback callback = new RecognitionCallback() {
            @Override public void onResult(TranscriptionResult2 result) {}
            @Override public void onFinalResult(TranscriptionResult2 result) { fin.complete(result); }
            @Override public void onError(Throwable error) { refused.complete(error); }
        };
        long starts = asrStarts();
        // Chunks 0 to 4 go in order into one stream.
        for (int i = 0; i < 5; i++) sdk.recognizeFile(new ai.obdanix.protocol.AudioChunk(pcm(), toneFrame(), i, false), callback);
        // Index 2 again is older than the last chunk fed, so onError gets the out-of-order message
        // and the chunk is not added: the final text still counts 10 frames.
        sdk.recognizeFile(new ai.obdanix.protocol.AudioChunk(pcm(), toneFrame(), 2, false), callback);
        assertEquals("Received out-of-order audio chunk", await(refused).getMessage());
        awaitAsrStarts(starts + 1);
        // Chunks 5 to 9, where the last flag on chunk 9 ends the stream.
        for (int i = 5; i < 10; i++) sdk.recognizeFile(new ai.obdanix.protocol.AudioChunk(pcm(), toneFrame(), i, i == 9), callback);
        assertEquals("heard 10 frames 200 ms sound lang=en-US", await(fin).getSegments().get(0).getText());
    }

    @Test
    public void cancellingARecognitionClosesItsSocketWithCancel() throws Exception {
        AudioStream stream = sdk.startRecognition(pcm(), new RecognitionCallback() {
                    @Override public void onResult(TranscriptionResult2 result) {}
                    @Override public void onFinalResult(TranscriptionResult2 result) {}
                    @Override public void onError(Throwable error) {}
                });
        stream.write(toneFrame());
        // Cancelling after one frame must close the socket with code 1001 and reason cancel, and
        // leave the stream inactive.
        stream.cancel();
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.received.contains("close 1001 cancel") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(server.received.contains("close 1001 cancel"));
        assertTrue(!stream.isActive());
    }

    /** OkHttp reports a close frame without a status code as 1005; the answer is a normal closure. */
    @Test
    public void aServerCloseWithoutStatusCodeIsAnsweredWithNormalClosure() throws Exception {
        // The cast lets the test reach the session's socket and hand it to a listener directly.
        AsrStreamSession stream = (AsrStreamSession) sdk.startRecognition(pcm(), new RecognitionCallback() {
                    @Override public void onResult(TranscriptionResult2 result) {}
                    @Override public void onFinalResult(TranscriptionResult2 result) {}
                    @Override public void onError(Throwable error) {}
                });
        // Fakes a server close with no status, which OkHttp reports as 1005; the session must
        // answer with a close frame of code 1000.
        new ServiceSocketListener(1, stream).onClosing(stream.socket, 1005, "");
        long deadline = System.currentTimeMillis() + 5000;
        while (!server.received.contains("close 1000 ") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(server.received.toString(), server.received.contains("close 1000 "));
    }

    @Test
    public void interpretationGivesSpeechTranslationAndVoicePerUtterance() throws Exception {
        CompletableFuture<SegmentResult> segment = new CompletableFuture<>();
        AudioStream stream = sdk.startSimultaneousInterpretation(EN, DE, 16000, new InterpretationListener() {
                    @Override public void onResult(SegmentResult result) { segment.complete(result); }
                    @Override public void onError(Throwable error) { segment.completeExceptionally(error); }
                });
        // 25 frames make 500 ms; unlike the streaming recognition reply, this one carries no lang
        // suffix.
        for (int i = 0; i < 25; i++) stream.write(toneFrame());
        SegmentResult result = await(segment);
        assertEquals("heard 25 frames 500 ms sound", result.getRecognition().getSegments().get(0).getText());
        // The translation is the recognised text with the target code in front.
        assertEquals("[de-DE] heard 25 frames 500 ms sound", result.getTranslation().getAlternatives().get(0).getText());
        // The number of synthesis chunks is asserted equal to the length of "de-DE", which is
        // five.
        assertEquals("de-DE".length(), result.getSynthesis().getChunks().size());
        // finish ends the stream after the first segment has been checked.
        stream.finish();
    }

    @Test
    public void speechTranslationPipelineRecognisesTranslatesAndSpeaks() throws Exception {
        java.io.ByteArrayOutputStream audio = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 25; i++) audio.write(toneFrame());
        CompletableFuture<ai.obdanix.live.SpeechTranslationResult> result = new CompletableFuture<>();
        // The whole 500 ms recording goes in one call, and recognition, translation and speech
        // come back together in one result.
        sdk.translateSpeech(audio.toByteArray(), EN, DE, 16000, new ai.obdanix.live.SpeechTranslationListener() {
                    @Override public void onResult(ai.obdanix.live.SpeechTranslationResult r) { result.complete(r); }
                    @Override public void onError(Throwable error) { result.completeExceptionally(error); }
                });
        ai.obdanix.live.SpeechTranslationResult r = await(result);
        String heard = r.getRecognition().getSegments().get(0).getText();
        assertEquals("heard 25 frames 500 ms sound lang=en-US", heard);
        assertEquals("[de-DE] " + heard, r.getTranslation().getAlternatives().get(0).getText());
        assertTrue(!r.getSynthesis().getChunks().isEmpty());
    }

    @Test
    public void meetingSummaryCompletesWithTheStreamedReply() throws Exception {
        CompletableFuture<ai.obdanix.live.MeetingSummary2> summary = new CompletableFuture<>();
        // The server's summary echoes the content after "You said: ", and the request content
        // comes back as meetingContent.
        sdk.getMeetingSummarizer().summarize(new ai.obdanix.live.MeetingRequest("we agreed on the budget"),
                new ai.obdanix.live.StreamListener() {
                    @Override public void onSummary(ai.obdanix.live.MeetingSummary2 s) { summary.complete(s); }
                    @Override public void onError(Throwable error) { summary.completeExceptionally(error); }
                });
        ai.obdanix.live.MeetingSummary2 s = await(summary);
        assertEquals("we agreed on the budget", s.getMeetingContent());
        assertTrue(s.getSummary(), s.getSummary().startsWith("You said: ") && s.getSummary().contains("we agreed on the budget"));
    }

    @Test
    public void theAssistantStreamsAReplyBuiltFromThePrompt() throws Exception {
        StringBuilder text = new StringBuilder();
        CompletableFuture<Void> done = new CompletableFuture<>();
        sdk.createAssistant().ask(new PromptRequest("hello there"), new StreamObserver() {
            @Override public void onResponse(ChatChunk chunk) {
                // A chunk with null content adds nothing; the final chunk completes the wait, so
                // every earlier chunk has already been appended.
                text.append(chunk.getContent() == null ? "" : chunk.getContent());
                if (chunk.isFinal()) done.complete(null);
            }
            @Override public void onError(Throwable throwable) { done.completeExceptionally(throwable); }
        });
        await(done);
        assertEquals("You said: hello there", text.toString());
    }

    /**
     * Adapts a ResponseCallback2 to a future: a response completes it and an error fails it.
     */
    private static ResponseCallback2 into(CompletableFuture<ApiResponse> future) {
        return new ResponseCallback2() {
            @Override public void onResponse(ApiResponse response) { future.complete(response); }
            @Override public void onError(Throwable error) { future.completeExceptionally(error); }
        };
    }

    @Test
    public void memoryRowsSavedForAUserComeBackFromTheList() throws Exception {
        CompletableFuture<ApiResponse> saved = new CompletableFuture<>();
        // User user-7, session session-3, round 2; the list below must return these same three
        // fields.
        sdk.appendConversationTurn(new ConversationTurn("user-7", "session-3", 2, "remember the milk"), into(saved));
        assertEquals(200, await(saved).getStatusCode());
        // Takes the last logged request, since the server's log is shared across tests.
        String sent = server.received.get(server.received.size() - 1);
        assertTrue(sent, sent.startsWith("POST /api/v1/memory/conversation/save"));
        okhttp3.Headers headers = server.receivedHeaders.get(server.receivedHeaders.size() - 1);
        assertEquals("app-1", headers.get("x-app-key"));
        assertEquals("secret-1", headers.get("x-app-secret"));
        assertEquals("Bearer tok", headers.get("Authorization"));

        CompletableFuture<ApiResponse> listed = new CompletableFuture<>();
        // The builder's apiKey slot carries the user id whose rows are listed, not a credential.
        sdk.searchMemory(ServiceConfig.builder().setWorkers(1).setCapacity(20).setApiKey("user-7").build(), into(listed));
        org.json.JSONObject row = await(listed).getBodyAsJsonObject().getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals("remember the milk", row.getString("content"));
        assertEquals(2, row.getInt("round_index"));
        assertEquals("session-3", row.getString("session_id"));
    }

    /** The three calls whose parameter types fit other endpoints go to their own. */
    @Test
    public void memoryUpdateClearAndTitleDeleteGoToTheirEndpoints() throws Exception {
        CompletableFuture<ApiResponse> saved = new CompletableFuture<>();
        sdk.appendConversationTurn(new ConversationTurn("user-8", "session-4", 1, "buy eggs"), into(saved));
        // The save reply carries the row id that the update and the title delete use.
        long id = await(saved).getBodyAsJsonObject().getJSONObject("data").getLong("id");
        CompletableFuture<ApiResponse> updated = new CompletableFuture<>();
        // The record's fields are named by position: its "model" slot is the turn's content.
        sdk.updateConversationTurn(ai.obdanix.live.ConversationRecord.builder(id).setModel("buy milk").build(), into(updated));
        assertEquals("buy milk", await(updated).getBodyAsJsonObject().getJSONObject("data").getString("content"));
        assertTrue(server.received.toString(), server.received.contains("POST /api/v1/memory/conversation/update"));

        CompletableFuture<ApiResponse> title = new CompletableFuture<>();
        sdk.deleteSessionTitle(id, into(title));
        // The reply's deleted flag is false here; what matters is the method, path and id query
        // the server logged.
        assertEquals(false, await(title).getBodyAsJsonObject().getJSONObject("data").getBoolean("deleted"));
        assertTrue(server.received.toString(), server.received.contains("DELETE /api/v1/memory/session-title/delete?id=" + id));
        // A session's title (the info's label) is found by user and session id and renamed.
        CompletableFuture<ApiResponse> created = new CompletableFuture<>();
        // A title for user-8 and session-4 labelled Eggs, which is then renamed to Milk using the
        // same user and session.
        sdk.createConversation(new SessionInfo("user-8", null, "session-4", "Eggs"), into(created));
        await(created);
        CompletableFuture<ApiResponse> renamed = new CompletableFuture<>();
        sdk.updateConversation(new SessionInfo("user-8", null, "session-4", "Milk"), into(renamed));
        await(renamed);
        CompletableFuture<ApiResponse> titles = new CompletableFuture<>();
        // The host slot carries the user id; exactly one title comes back, so the rename replaced
        // Eggs rather than adding a row.
        sdk.queryConversations(ConnectionConfig.builder().setWorkers(1).setCapacity(20).setHost("user-8").build(), into(titles));
        org.json.JSONArray items = await(titles).getBodyAsJsonObject().getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("Milk", items.getJSONObject(0).getString("title"));

        CompletableFuture<ApiResponse> cleared = new CompletableFuture<>();
        sdk.clearUserConversations("user-8", into(cleared));
        // One row is deleted: the single turn saved for user-8 at the start of this test.
        assertEquals(1, await(cleared).getBodyAsJsonObject().getJSONObject("data").getInt("deleted"));
        assertTrue(server.received.toString(), server.received.contains("DELETE /api/v1/memory/conversation/clear-user?user_id=user-8"));
    }

    @Test
    public void intentRecognitionTurnsTheAlarmToolCallIntoAnAlarmIntent() throws Exception {
        CompletableFuture<BotMessageEvent> reply = new CompletableFuture<>();
        CompletableFuture<AlarmIntent> intent = new CompletableFuture<>();
        CompletableFuture<AudioSequence> speech = new CompletableFuture<>();
        // The default IntentRecognitionConfig; the listener receives the reply text, the alarm
        // intent and the spoken reply.
        app.intent.Dispatcher session = sdk.startIntentRecognition(IntentRecognitionConfig.builder().build(), new RecognitionListener() {
            @Override public void onScore(BotMessageEvent message) { reply.complete(message); }
            @Override public void onComplete(AlarmIntent alarm) { intent.complete(alarm); }
            @Override public void onSegment(AudioSequence audio) { speech.complete(audio); }
            @Override public void onError(Throwable error) { reply.completeExceptionally(error); }
        });
        // putParam goes out as the session's text input.
        session.putParam("set an alarm for seven", null);
        // The server echoes the input after "You said: ".
        assertEquals("You said: set an alarm for seven", await(reply).getText());
        AlarmIntent alarm = await(intent);
        assertEquals(AlarmIntent.AlarmAction.CREATE_ALARM, alarm.getAction());
        // The alarm's metadata title holds the time as 07:00.
        assertEquals("07:00", alarm.asMetadata().getTitle());
        // One 640-byte frame per character of the 32-character reply, so 20480 bytes sit in the
        // first chunk.
        assertEquals(640 * "You said: set an alarm for seven".length(), await(speech).getChunks().get(0).getData().length);
        // close ends the session once all three callbacks have fired.
        session.close();
    }

    @Test
    public void imageGenerationDownloadsTheImageTheStandInMade() throws Exception {
        CompletableFuture<ImageEditRequest> result = new CompletableFuture<>();
        // A 32 by 16 image is requested, and the decoded PNG must have exactly that width and
        // height.
        sdk.generateImage(ImageGeneration.builder("a red kite").setSize(32, 16).build(), new EventObserver() {
            @Override public void onResponse(ImageEditRequest response) { result.complete(response); }
            @Override public void onError(Throwable throwable) { result.completeExceptionally(throwable); }
        });
        byte[] png = await(result).getImages().get(0).getImageData();
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(32, bitmap.getWidth());
        assertEquals(16, bitmap.getHeight());
    }

    @Test
    public void aDocumentIsUploadedAndComesBackTranslatedUnderItsOutputName() throws Exception {
        CompletableFuture<DocumentResult> result = new CompletableFuture<>();
        // The output name has spaces around it; the result's title is expected trimmed to
        // notes-de.txt.
        DocumentTranslation request = DocumentTranslation.builder("hello world".getBytes(java.nio.charset.StandardCharsets.UTF_8), "notes.txt", DE)
                .outputFileName(" notes-de.txt ").build();
        sdk.translateDocument(request, new ResultObserver() {
            @Override public void onResponse(DocumentResult response) { result.complete(response); }
            @Override public void onError(Throwable throwable) { result.completeExceptionally(throwable); }
        });
        DocumentResult document = await(result);
        // The file comes back as the original text with the target code in front.
        assertEquals("[de-DE] hello world", new String(document.getDocumentData(), java.nio.charset.StandardCharsets.UTF_8));
        assertEquals("notes-de.txt", document.getTitle());
    }

    @Test
    public void audioFileTranscriptionReportsTheUploadAndItsTranslation() throws Exception {
        CompletableFuture<TranscriptionResult> result = new CompletableFuture<>();
        // 1234 zero bytes marked as WAV; the server reports the byte count and format, and the
        // translation adds the target code.
        sdk.transcribeAudio(new TranscriptionRequest(new byte[1234], "a.wav", EN, null, DE, AudioFormat3.WAV), new ResponseObserver() {
            @Override public void onResponse(TranscriptionResult response) { result.complete(response); }
            @Override public void onError(Throwable throwable) { result.completeExceptionally(throwable); }
        });
        TranscriptionResult transcript = await(result);
        assertEquals("transcribed 1234 bytes of wav", transcript.getSourceText());
        assertEquals("[de-DE] transcribed 1234 bytes of wav", transcript.getTargetText());
    }

    /**
     * The same adapter as into, for the ResponseCallback type that the voice-clone calls take.
     */
    private static ResponseCallback into2(CompletableFuture<ai.obdanix.live.HttpResponse> future) {
        return new ResponseCallback() {
            @Override public void onResponse(ai.obdanix.live.HttpResponse response) { future.complete(response); }
            @Override public void onError(Throwable error) { future.completeExceptionally(error); }
        };
    }

    @Test
    public void aClonedVoiceIsStoredWithItsSampleAndCanBeFetched() throws Exception {
        CompletableFuture<ai.obdanix.live.HttpResponse> created = new CompletableFuture<>();
        // Builder slots are named by position: purpose carries the user id, title the model name
        // and ownerId the voice name, as the stored row's fields show.
        sdk.createVoiceClone(FileUploadRequest.newBuilder(new byte[321], "sample.wav").withContentType("audio/wav")
                .withPurpose("user-7").withTitle("model-a").withOwnerId("my voice").build(), into2(created));
        org.json.JSONObject row = new org.json.JSONObject(await(created).getBody()).getJSONObject("data");
        assertEquals("my voice", row.getString("voice_name"));
        // file_bytes matches the 321-byte sample.
        assertEquals(321, row.getInt("file_bytes"));
        CompletableFuture<ai.obdanix.live.HttpResponse> fetched = new CompletableFuture<>();
        sdk.getVoiceClone(row.getLong("id"), into2(fetched));
        assertEquals("model-a", new org.json.JSONObject(await(fetched).getBody()).getJSONObject("data").getString("model_name"));
        // Update takes the clone's id and posts to update; list takes a page query and gets the list.
        CompletableFuture<ai.obdanix.live.HttpResponse> updated = new CompletableFuture<>();
        // The query's id selects the clone, and withModel sets its new model name.
        sdk.updateVoiceClone(ai.obdanix.live.TaskQuery.newBuilder(row.getLong("id")).withModel("model-b").build(), into2(updated));
        assertEquals("model-b", new org.json.JSONObject(await(updated).getBody()).getJSONObject("data").getString("model_name"));
        CompletableFuture<ai.obdanix.live.HttpResponse> listed = new CompletableFuture<>();
        // The source-language slot carries the user id user-7; the first listed clone shows the
        // updated model name.
        sdk.listVoiceClones(ai.obdanix.live.SessionRequest.newBuilder().withSourceLanguage("user-7").build(), into2(listed));
        org.json.JSONObject first = new org.json.JSONObject(await(listed).getBody()).getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals("model-b", first.getString("model_name"));
    }

    @Test
    public void aQuietMultimodalSessionEndsOnItsIdleTimeoutNotItsAckTimeout() throws Exception {
        CompletableFuture<Throwable> failure = new CompletableFuture<>();
        // Built directly from config() rather than through the SDK; the session stays quiet, so
        // the error must name the 500 ms idle timeout rather than the 100 ms read timeout.
        new MultimodalChatProvider(config()).handle(SessionConfig.builder().setReadTimeoutMs(100).setIdleTimeoutMs(500).build(),
                new ChatListener() {
                    @Override public void onError(Throwable error) { failure.complete(error); }
                });
        String message = await(failure).getMessage();
        assertTrue(message, message.startsWith("multimodal_chat idle timeout after "));
    }

    @Test
    public void voiceListFollowsTheRequestedLanguageAndGender() throws Exception {
        CompletableFuture<SentenceTimings> voices = new CompletableFuture<>();
        // Voice de-DE and gender male; the server returns one voice whose id joins the two as
        // de-DE-male.
        sdk.queryVoices(VoiceConfig.newBuilder().setVoice("de-DE").setGender("male").build(), new StateObserver() {
            @Override public void onEvent(SentenceTimings response) { voices.complete(response); }
            @Override public void onError(Throwable throwable) { voices.completeExceptionally(throwable); }
        });
        SentenceTimings list = await(voices);
        assertEquals(1, list.getSentences().size());
        assertEquals("de-DE-male", list.getSentences().get(0).getVoiceId());
    }
}
