/*
 * Drives the obtune_sdk method channel the way Flutter would and checks its replies and the events
 * on the events channel. Each test starts from a set-up that points SDK routing at the shared
 * cloud service, installs a HostAudioStandIn as the host audio transport, subscribes to events and
 * waits for asynchronous SDK initialisation to succeed. The tests then reach their results through
 * the ok and errorCode helpers and the event lookups, which poll the main looper until the
 * expected event arrives. Tear-down removes the host transport, destroys the SDK and puts the
 * base-URL system property back.
 */
package app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import app.endpoint.ObtuneSdk;
import app.endpoint.ResultListener;
import cloud.CloudServiceStandIn;
import com.fentelor.kunjing.app.ChannelTestBase;
import com.telmeza.obtunesdk.core.config.CapabilityRouting;
import com.telmeza.obtunesdk.core.config.ConfigFactory;
import host.HostAudioStandIn;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import provider.FixedChannelProviderFactory;
import provider.ProviderConfig;

/**
 * The obtune_sdk channel's speech jobs as Flutter drives them, behind the licence: the SDK's
 * provider holds a token as after a good licence and talks to the cloud service stand-in; the host
 * audio transport is the host's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ObtuneSpeechChannelTest extends ChannelTestBase {
    /**
     * Name of the method channel that every ok and errorCode call goes to.
     */
    static final String CHANNEL = "com.obdanix.language_learning_module/obtune_sdk";
    /**
     * Events channel: set-up sends it "listen", and eventsOf keeps only events whose first element
     * equals this name.
     */
    static final String EVENTS = "com.obdanix.language_learning_module/obtune_sdk_events";

    /**
     * The installed host transport; tests feed its microphone with speak and read back
     * inputsStarted and played.
     */
    HostAudioStandIn host;
    CloudServiceStandIn cloud;
    /**
     * Captured when the instance is constructed, before set-up runs, so tear-down can restore the
     * exact earlier value or clear it when there was none.
     */
    final String previousBaseUrl = System.getProperty(CloudServiceStandIn.BASE_URL_PROPERTY);

    @Before
    public void behindTheLicence() throws Exception {
        // The same cloud instance is shared across tests, so its received lines can build up over
        // several tests.
        cloud = CloudServiceStandIn.shared();
        // Routed explicitly: the base-URL setting turns routing on only when its value changes.
        ObtuneSdk.setRoutingHost(cloud.baseUrl());
        ObtuneSdk.setHostRoutingEnabled(true);
        // The host transport goes into HostBridgeRegistry before the SDK is initialised, so the
        // SDK starts with host audio available.
        host = new HostAudioStandIn();
        HostBridgeRegistry.install(host);
        // Subscribes to the events channel first, so that events sent during and after
        // initialisation reach the events list.
        call(EVENTS, "listen", null);
        // initAsync reports on another thread, so the outcome holds either the SDK or the error
        // until await sees a non-null value.
        AtomicReference<Object> outcome = new AtomicReference<>();
        ObtuneSdk.initAsync(activity.getApplicationContext(), "AA-BB-CC-DD-EE-FF", "P1", new FixedChannelProviderFactory(),
                tokenResolver(), Executors.newSingleThreadExecutor(), new ResultListener() {
                    @Override public void onResult(ObtuneSdk sdk) { outcome.set(sdk); }
                    @Override public void onError(Throwable error) { outcome.set(error); }
                });
        await(() -> outcome.get() != null);
        // On failure the message is the stored Throwable's text, so an initialisation error
        // appears directly in the test report.
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof ObtuneSdk);
    }

    @After
    public void removeHostAudio() {
        // The host transport is removed before the SDK is destroyed. Tests that destroy the SDK
        // themselves reach this destroy call a second time.
        HostBridgeRegistry.uninstall();
        ObtuneSdk.destroy();
        // Leaves the base-URL setting as it was, so a later change of it still turns routing on.
        if (previousBaseUrl == null) {
            System.clearProperty(CloudServiceStandIn.BASE_URL_PROPERTY);
        } else {
            System.setProperty(CloudServiceStandIn.BASE_URL_PROPERTY, previousBaseUrl);
        }
    }

    /** Stands where the licence lookup would be: the provider config holds a token. */
    static ConfigFactory tokenResolver() {
        // The lambda ignores deviceId and productCode and always returns a single "telmeza"
        // provider config with the token option set. The same name is passed in each of the seven
        // positions that follow.
        return (ctx, deviceId, productCode) -> new CapabilityRouting(
                Collections.singletonList(new ProviderConfig.Builder("telmeza").setContext(ctx)
                        .putOption("telmeza.token", "tok").build()),
                "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza", "telmeza");
    }

    static void await(BooleanSupplier done) {
        // Each call gets its own 20-second budget. Waits inside a condition, such as eventsOf
        // called inside await, start their own deadlines.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Idling the main looper runs work posted to the main thread, and Thread.yield gives
            // the SDK's executor threads a chance to run between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // The condition is checked once more after the loop, so a result that lands right at the
        // deadline still passes. Otherwise the assertion "in time" fails.
        assertTrue("in time", done.getAsBoolean());
    }

    /**
     * Sends the call and returns its success value. An error reply becomes an AssertionError that
     * carries the Flutter error code and message.
     */
    Object ok(String method, Object arguments) {
        Reply reply = call(CHANNEL, method, arguments);
        if (reply.error != null) {
            throw new AssertionError(method + ": " + ((FlutterException) reply.error).code + " " + reply.error.getMessage());
        }
        return reply.value;
    }

    /**
     * Fails the test if the call succeeds and otherwise returns only the error code, so tests
     * compare codes and ignore messages.
     */
    String errorCode(String method, Object arguments) {
        Reply reply = call(CHANNEL, method, arguments);
        assertNotNull(method + " fails", reply.error);
        return ((FlutterException) reply.error).code;
    }

    /** Every event of this capability and type so far, waiting for at least one. */
    List<Map<?, ?>> eventsOf(String capability, String type) {
        // The list is refilled on every poll rather than appended to, so after each pass it holds
        // every matching event so far in arrival order, with no duplicates from earlier passes.
        List<Map<?, ?>> found = new ArrayList<>();
        await(() -> {
            found.clear();
            for (Object[] event : events) {
                // A payload that is not a Map is treated as null, so it never matches.
                Map<?, ?> map = event[1] instanceof Map ? (Map<?, ?>) event[1] : null;
                if (EVENTS.equals(event[0]) && map != null && capability.equals(map.get("capability")) && type.equals(map.get("type"))) {
                    found.add((Map<?, ?>) map.get("data"));
                }
            }
            return !found.isEmpty();
        });
        return found;
    }

    /**
     * Returns the earliest matching event. Tests clear the events list first whenever an earlier
     * event of the same type would otherwise be found.
     */
    Map<?, ?> event(String capability, String type) {
        return eventsOf(capability, type).get(0);
    }

    /** Opus frames of 20 ms of a 440 Hz tone, 16 kHz mono, as the host microphone sends them. */
    static List<byte[]> toneFrames(int count) throws Exception {
        // Encoder set to 16 kHz mono, matching the 320-sample frames built below.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        List<byte[]> frames = new ArrayList<>();
        for (int f = 0; f < count; f++) {
            // 320 samples at 16 kHz is 20 ms. The sample index f * 320 + i keeps counting across
            // frames, so the sine keeps its phase from one frame to the next.
            short[] pcm = new short[320];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0));
            // 1275 bytes is the largest Opus packet. encode returns the real packet length, and
            // copyOf trims the buffer to that length.
            byte[] out = new byte[1275];
            frames.add(Arrays.copyOf(out, encoder.encode(pcm, 0, 320, out, 0, out.length)));
        }
        return frames;
    }

    /**
     * Takes alternating keys and values, for example args("text", "hi", "language", "en-US"). If a
     * key is repeated, its last value is kept. A trailing key with no value throws an index error.
     */
    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static File debugDirectory() {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ASRDebug");
    }

    /**
     * Chooses the matching file whose name sorts last as a string. This is the latest capture only
     * if the names sort in the order the files were created.
     */
    static File newestDebugFile(String suffix) {
        File newest = null;
        for (File file : debugDirectory().listFiles()) {
            if (file.getName().endsWith(suffix) && (newest == null || file.getName().compareTo(newest.getName()) > 0)) newest = file;
        }
        assertNotNull(suffix, newest);
        return newest;
    }

    @Test
    public void permissionsHostAudioAndVolume() {
        // These checks run with the host transport installed in set-up.
        assertEquals(true, ok("isHostAudioAvailable", null));
        // The host's transport counts as the microphone.
        assertEquals(true, ok("hasMicrophonePermission", null));
        assertEquals(true, ok("requestMicrophonePermission", null));
        // The volume comes back as a double even though it was sent as the integer 40.
        assertEquals(40.0, ok("setPlaybackVolume", args("value", 40)));
        assertEquals(40.0, ok("getPlaybackVolume", null));

        HostBridgeRegistry.uninstall();
        assertEquals(false, ok("isHostAudioAvailable", null));
        assertEquals(false, ok("hasMicrophonePermission", null));
        // The request waits for the system's answer (request code 7001); a second one meanwhile is refused.
        AtomicReference<ByteBuffer> first = new AtomicReference<>();
        // Sent straight to the messenger rather than through call, so the reply stays pending
        // until the system's permission answer arrives.
        messenger.handleMessageFromDart(CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall("requestMicrophonePermission", null)), first::set);
        // Idling lets the first request get as far as waiting for the permission answer before the
        // second request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OBTUNE_MICROPHONE_PERMISSION_IN_PROGRESS", errorCode("requestMicrophonePermission", null));
        activity.onRequestPermissionsResult(7001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The pending first request is answered only after onRequestPermissionsResult, and its
        // reply carries the granted result.
        assertEquals(true, decode(first.get()).value);
    }

    @Test
    public void voiceTranslateSessionRecordsTranslatesSpeaksAndKeepsTheDebugCapture() throws Exception {
        assertNull(ok("voiceTranslateStart", args("sourceLanguage", "en-US", "targetLanguage", "de-DE", "ttsEnabled", true,
                "sessionOwner", "page-1", "captureRecognitionDebugAudio", true, "aggregateRecognitionDebugRecording", true)));
        assertEquals("page-1", event("voiceTranslate", "sessionCreated").get("sessionOwner"));
        assertEquals(true, ok("voiceTranslateHasActiveSession", args("sessionOwner", "page-1")));
        assertEquals(false, ok("voiceTranslateHasActiveSession", args("sessionOwner", "page-2")));

        // The host microphone hears half a second of tone once the recording starts.
        host.speak(toneFrames(25));
        assertNull(ok("voiceTranslateStartRecording", null));
        // The input stream id has the form "voiceTranslate:" plus a middle part plus ":input".
        // Only the prefix and suffix are checked.
        String input = host.inputsStarted.get(0).streamId;
        assertTrue(input, input.startsWith("voiceTranslate:") && input.endsWith(":input"));
        // 700 ms is longer than the 500 ms of tone, so all 25 frames are consumed before stopping.
        Thread.sleep(700);
        assertNull(ok("voiceTranslateStopRecording", args("trailingSilenceMs", 100)));

        String translated = (String) event("voiceTranslate", "translation").get("translatedText");
        assertTrue(translated, translated.startsWith("[de-DE] heard ") && translated.endsWith(" sound"));
        // The translation's speech went to the host as Opus, 20 ms a packet, and drained.
        Map<?, ?> drained = event("voiceTranslate", "audioPlayer");
        assertEquals("completed", drained.get("state"));
        // Each character of the translated text produces one played packet, so the packet count
        // equals the text length.
        assertEquals(translated.length(), host.played.get((String) drained.get("streamId")).size());

        assertNull(ok("voiceTranslateFinishRecognitionDebugRecording", args("reason", "page_left")));
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(newestDebugFile(".json").toPath())));
        assertEquals("page_left", metadata.getString("finishReason"));
        assertEquals("recognized", metadata.getString("recognitionStatus"));
        // The half second the microphone heard: 25 frames of 640 bytes behind the WAV header.
        assertEquals(44 + 16000, newestDebugFile(".wav").length());

        assertNull(ok("voiceTranslateUpdateRuntimeOptions", args("translateEnabled", true, "ttsEnabled", false)));
        assertNull(ok("voiceTranslateClose", null));
        assertEquals(false, ok("voiceTranslateHasActiveSession", args("sessionOwner", "page-1")));
    }

    @Test
    public void externalAecFarEndLinesUpWithTheNearAudioInTheDebugCapture() {
        // The far-end reference is for hardware output without the host's transport.
        HostBridgeRegistry.uninstall();
        assertNull(ok("voiceTranslateSetHardwareAudioOutput", args("enabled", true)));
        assertNull(ok("voiceTranslateStart", args("recordingEchoCancellationEnabled", true,
                "captureRecognitionDebugAudio", true, "aggregateRecognitionDebugRecording", true)));
        assertNull(ok("voiceTranslateStartRecordingExternal", null));

        byte[] far1 = new byte[640];
        Arrays.fill(far1, (byte) 0x11);
        byte[] far2 = new byte[640];
        Arrays.fill(far2, (byte) 0x22);
        // 3200 bytes is 100 ms of 16 kHz mono 16-bit audio. The far-end track puts no reference
        // under it, so it stays silent there.
        assertNull(ok("voiceTranslateSendAudio", args("audio", new byte[3200])));
        // far1 (640 bytes, 20 ms) starts at byte 3200 of the far-end track, right after the near
        // audio already sent, and ends at 3840.
        assertNull(ok("voiceTranslateEnqueueExternalAecFarEnd", args("audio", far1, "sampleRateHz", 16000, "channelCount", 1)));
        // A gap over 1000 ms counts as 1000 ms: 32000 bytes of silence after the reference that ran ahead.
        assertNull(ok("voiceTranslateReanchorExternalAecFarTimeline", args("playbackGapMs", 2500)));
        // The silence from the reanchor runs from 3840 to 35840, so far2 starts at 3840 + 32000.
        assertNull(ok("voiceTranslateEnqueueExternalAecFarEnd", args("audio", far2, "sampleRateHz", 16000, "channelCount", 1)));
        // This brings the near audio to 3200 + 36000 = 39200 bytes. The far-end file is expected
        // to have the same length, padded with silence past far2.
        assertNull(ok("voiceTranslateSendAudio", args("audio", new byte[36000])));
        // The LocalVQE engine takes the latency hint.
        assertEquals(true, ok("voiceTranslateUpdateExternalAecPlaybackLatency", args("playbackLatencyMs", 200)));
        assertNull(ok("voiceTranslateStopRecordingExternal", null));
        assertNull(ok("voiceTranslateFinishRecognitionDebugRecording", null));

        byte[] far = readAll(newestDebugFile("_far.wav"));
        // The four byte checks mark where the far-end audio changes: byte 3199 is the silence
        // before far1, byte 3200 is where far1 starts, byte 3840 is where the reanchor silence
        // starts, and byte 35840 is where far2 starts.
        assertEquals(44 + 3200 + 36000, far.length);
        assertEquals(0, far[44 + 3199]);
        assertEquals(0x11, far[44 + 3200]);
        assertEquals(0, far[44 + 3840]);
        assertEquals(0x22, far[44 + 3840 + 32000]);
        assertNull(ok("voiceTranslateResetExternalAecFarTimeline", args("reason", "seek")));
    }

    /**
     * Turns the checked IOException into an AssertionError, so the test methods that call it need
     * no throws clause.
     */
    static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void multimodalChatAnswersSpeaksCachesAndRecords() throws Exception {
        assertNull(ok("multimodalChatStart", args("asrLanguage", "en-US", "ttsEnabled", true, "sessionOwner", "chat-1")));
        assertEquals("chat-1", event("multimodalChat", "sessionCreated").get("sessionOwner"));
        assertNull(ok("multimodalChatProvideContext", args("contextId", "c1", "scope", "page", "content", "a menu", "metadata", args("k", "v"))));
        // Waits until a line the cloud received contains both the operation name and the content,
        // which shows the context was sent on.
        await(() -> cloud.received.stream().anyMatch(line -> line.contains("provide_context") && line.contains("a menu")));

        assertNull(ok("multimodalChatSendText", args("text", "hello")));
        assertEquals("You said: hello", event("multimodalChat", "botMessage").get("text"));
        Map<?, ?> drained = event("multimodalChat", "audioPlayer");
        assertEquals("completed", drained.get("state"));
        // "You said: hello" has 15 characters, so 15 packets were played.
        assertEquals("You said: hello".length(), host.played.get((String) drained.get("streamId")).size());
        // The last reply's speech goes into the TTS cache, where playCachedSpeech finds it.
        Map<?, ?> cached = (Map<?, ?>) ok("multimodalChatCacheSpeech", args("text", "You said: hello", "language", "en-US"));
        assertEquals(false, cached.get("pending"));
        // 640 bytes for each character: 15 times 640 is 9600 bytes.
        assertEquals(640L * "You said: hello".length(), ((Number) cached.get("byteLength")).longValue());
        assertNull(ok("playCachedSpeech", args("text", "You said: hello", "language", "en-US")));
        assertEquals("hardware", event("tts", "cacheHit").get("route"));

        // A spoken turn: the reply is made from the 100 ms of tone the microphone heard.
        host.speak(toneFrames(5));
        assertNull(ok("multimodalChatStartRecording", null));
        assertTrue(host.inputsStarted.get(0).streamId.startsWith("multimodalChat:"));
        // eventsOf inside this await makes each poll wait up to its own deadline for a first
        // recognitionPartial event. The outer condition then looks for the one whose text
        // describes five frames.
        await(() -> eventsOf("multimodalChat", "recognitionPartial").stream().anyMatch(e -> "heard 5 frames 100 ms sound".equals(e.get("text"))));
        assertNull(ok("multimodalChatStopRecording", null));
        // The first botMessage came from the typed turn, so a second one marks the spoken turn's
        // reply.
        await(() -> eventsOf("multimodalChat", "botMessage").size() == 2);
        assertEquals("You said: heard 5 frames 100 ms sound lang=en-US", eventsOf("multimodalChat", "botMessage").get(1).get("text"));

        assertNull(ok("multimodalChatSuppressOutputUntilUserSpeech", null));
        assertNull(ok("multimodalChatClearOutputSuppression", null));
        assertNull(ok("multimodalChatClose", null));
        assertEquals("chat-1", event("multimodalChat", "closed").get("sessionOwner"));
    }

    @Test
    public void speechIsSynthesizedCachedPlayedFromTheCacheAndDeleted() {
        Map<String, Object> hello = args("text", "hello", "language", "en-US");
        assertNull(ok("synthesizeSpeech", hello));
        Map<?, ?> done = event("tts", "synthesisCompleted");
        // At 640 bytes for each character, "hello" gives 3200 bytes, and the next check expects 5
        // played packets.
        assertEquals(3200, done.get("byteLength"));
        assertEquals(false, done.get("cached"));
        Map<?, ?> drained = event("tts", "audioPlayer");
        assertEquals(5, host.played.get((String) drained.get("streamId")).size());

        // The same text and language that were just synthesised come back as a cache hit, without
        // a new synthesis.
        Map<?, ?> hit = (Map<?, ?>) ok("cacheSpeech", hello);
        assertEquals(true, hit.get("cacheHit"));
        assertEquals(3200L, ((Number) hit.get("byteLength")).longValue());
        Map<String, Object> bye = args("text", "bye", "language", "en-US");
        Map<?, ?> miss = (Map<?, ?>) ok("cacheSpeech", bye);
        assertEquals(false, miss.get("cacheHit"));
        // "bye" was not cached yet; 3 characters times 640 gives 1920 bytes.
        assertEquals(1920L, ((Number) miss.get("byteLength")).longValue());

        // Cleared so that the next event lookups find the events from the cached playback and not
        // those from the first synthesis.
        events.clear();
        assertNull(ok("playCachedSpeech", bye));
        assertEquals(true, event("tts", "synthesisCompleted").get("cached"));
        assertEquals(3, host.played.get((String) event("tts", "audioPlayer").get("streamId")).size());

        // The first delete removes the entry and returns true. A second delete finds nothing and
        // returns false.
        assertEquals(true, ok("deleteCachedSpeech", bye));
        assertEquals(false, ok("deleteCachedSpeech", bye));
        assertNull(ok("stopSpeechSynthesis", null));
        assertNotNull(event("tts", "stopped"));
    }

    @Test
    public void textIsTranslatedAndTheLlmStreamsItsReply() {
        // The surrounding spaces are trimmed before the text is translated.
        Map<?, ?> translation = (Map<?, ?>) ok("translateText", args("text", " hello ", "targetLanguage", "de-DE"));
        assertEquals("[de-DE] hello", translation.get("text"));
        assertEquals("de-DE", translation.get("targetLanguage"));

        assertNull(ok("llmChat", args("prompt", "hello there")));
        assertNotNull(event("llm", "started"));
        StringBuilder reply = new StringBuilder();
        // The reply is rebuilt from every response chunk on each poll, with null content counted
        // as empty. Polling stops once any chunk is marked isFinal.
        await(() -> {
            reply.setLength(0);
            boolean last = false;
            for (Map<?, ?> chunk : eventsOf("llm", "response")) {
                reply.append(chunk.get("content") == null ? "" : chunk.get("content"));
                last |= Boolean.TRUE.equals(chunk.get("isFinal"));
            }
            return last;
        });
        assertEquals("You said: hello there", reply.toString());
        assertNull(ok("llmStop", null));
        assertNotNull(event("llm", "stopped"));
    }

    @Test
    public void volumeIsClampedToItsRange() {
        // Values outside the range are clamped, not rejected: 250 becomes 100.0 and -5 becomes
        // 0.0.
        assertEquals(100.0, ok("setPlaybackVolume", args("value", 250)));
        assertEquals(0.0, ok("setPlaybackVolume", args("value", -5)));
    }

    @Test
    public void errorRepliesForMissingSessionsArgumentsHostAudioAndSdk() {
        assertEquals("OBTUNE_NO_VOICE_TRANSLATE_SESSION", errorCode("voiceTranslateSendAudio", args("audio", new byte[640])));
        assertEquals("OBTUNE_NO_MULTIMODAL_CHAT_SESSION", errorCode("multimodalChatSendText", args("text", "hi")));
        // Text that is only whitespace is rejected as an invalid argument before any check for a
        // session.
        assertEquals("OBTUNE_INVALID_ARGUMENTS", errorCode("multimodalChatSendText", args("text", "  ")));
        assertEquals("OBTUNE_INVALID_ARGUMENTS", errorCode("multimodalChatProvideContext", args("contextId", "c1", "scope", "page")));
        assertEquals("OBTUNE_INVALID_ARGUMENTS", errorCode("synthesizeSpeech", args("language", "en-US")));
        assertEquals("OBTUNE_INVALID_ARGUMENTS", errorCode("translateText", args("text", " ")));
        assertEquals("OBTUNE_INVALID_ARGUMENTS", errorCode("setPlaybackVolume", args("value", "loud")));
        // An empty prompt is reported as a chat failure, not as an invalid argument.
        assertEquals("OBTUNE_LLM_CHAT_FAILED", errorCode("llmChat", args("prompt", "")));

        // Recording never falls back to the phone's microphone, nor speech to its speaker.
        HostBridgeRegistry.uninstall();
        assertNull(ok("voiceTranslateStart", args("captureRecognitionDebugAudio", true, "ttsEnabled", true)));
        assertEquals("OBTUNE_AUDIO_RECORDING_START_FAILED", errorCode("voiceTranslateStartRecording", null));
        // Recording from external audio is accepted without the host transport. The failure is
        // reported later as an audioError event, not as a reply error.
        assertNull(ok("voiceTranslateStartRecordingExternal", null));
        assertNull(ok("voiceTranslateSendAudio", args("audio", new byte[3200])));
        assertNull(ok("voiceTranslateStopRecordingExternal", null));
        assertEquals("host_audio_required", event("voiceTranslate", "audioError").get("type"));

        ObtuneSdk.destroy();
        // Once the SDK is destroyed, starting a session is refused as not initialised.
        assertEquals("OBTUNE_NOT_INITIALIZED", errorCode("multimodalChatStart", null));
    }

    @Test
    public void cachedSpeechFollowsTheOutputRouteAndWaitsForTheChatReply() {
        // A cache request made before the reply is kept and filled when the reply's speech completes.
        assertNull(ok("multimodalChatStart", args("ttsEnabled", true)));
        Map<String, Object> reply = args("text", "You said: hi", "language", "en-US");
        // No reply exists yet, so the request is recorded as pending.
        assertEquals(true, ((Map<?, ?>) ok("multimodalChatCacheSpeech", reply)).get("pending"));
        assertNull(ok("multimodalChatSendText", args("text", "hi")));
        assertNotNull(event("multimodalChat", "synthesisCompleted"));
        assertEquals(true, ((Map<?, ?>) ok("cacheSpeech", reply)).get("cacheHit"));

        // Without the host's transport the cached PCM goes out as events, only for hardware output.
        HostBridgeRegistry.uninstall();
        // Cleared so that this playback's synthesisCompleted event is not confused with the chat
        // reply's.
        events.clear();
        assertNull(ok("playCachedSpeech", reply));
        assertEquals(false, event("tts", "synthesisCompleted").get("cached"));
        assertNull(ok("ttsSetHardwareAudioOutput", args("enabled", true)));
        events.clear();
        assertNull(ok("playCachedSpeech", reply));
        // "You said: hi" has 12 characters, giving 12 chunks. The last one, at index 11, carries
        // isLast.
        assertEquals(12, eventsOf("tts", "ttsPcmChunk").size());
        assertEquals(true, eventsOf("tts", "ttsPcmChunk").get(11).get("isLast"));
        assertNotNull(event("tts", "ttsPcmComplete"));
    }
}
