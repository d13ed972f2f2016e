package app.talretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import prilaza.sdk.action.PluginActionHandler;
import app.audio.external.ExternalAudioBridge;
import app.audio.external.SimultaneousCallback;
import app.speech2.BackendUrl;
import backend.BackendServer;
import com.fentelor.kunjing.app.ChannelTestBase;
import io.flutter.plugin.common.EventChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The little-fan SDK's jobs through the calls the plugin makes, against the backend stand-in:
 * initialize/release, the AI session (text and the glasses' visual question), the interpretation
 * task. Pending until TalreTecSdk compiles (it waits on CallbackRouter, ResultHandler, ProxyAdapter,
 * GlassSdk and EarbudsAudio); the AI-session tests also need SmartOptionModel to take the null
 * languageList of the stand-in's config.
 */
@RunWith(RobolectricTestRunner.class)
public class TalreTecSdkTest extends ChannelTestBase {
    private BackendServer server;
    private ExternalAudioBridge plugin;
    private final List<Map<?, ?>> sent = new CopyOnWriteArrayList<>();

    @Before
    public void attach() throws Exception {
        server = BackendServer.start();
        System.setProperty(BackendUrl.PROPERTY, server.url());
        plugin = new ExternalAudioBridge(activity);
        new SimultaneousCallback(plugin).onListen(null, new EventChannel.EventSink() {
            @Override public void success(Object event) { sent.add((Map<?, ?>) event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
    }

    @After
    public void detach() {
        TalreTecSdk.release();
        TalreTecSdk.initialized = false;
        System.clearProperty(BackendUrl.PROPERTY);
        server.close();
    }

    private Object awaitEvent(String name) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map<?, ?> e : sent) {
                if (name.equals(e.get("event"))) return e.get("data");
            }
            Thread.yield();
        }
        throw new AssertionError("no " + name + " in " + sent);
    }

    private void initialize() {
        TalreTecSdk.initialize(activity, new SdkInitConfig("AA:BB:CC:DD:EE:FF", "ch1", false), new SimultaneousCallback(plugin));
        awaitEvent("onInitSuccess");
    }

    @Test
    public void initializeSignsInAndReleaseDropsTheSession() {
        initialize();
        assertTrue(TalreTecSdk.isInitialized());
        assertTrue(server.requestsTo("/device/init").get(0).bodyText().contains("AA:BB:CC:DD:EE:FF"));
        TalreTecSdk.release();
        assertNull(TalreTecSdk.session);
        assertNull(TalreTecSdk.playbackTrack);
    }

    @Test
    public void aiSessionOpensAndAnswersText() {
        initialize();
        plugin.startAiChat("zh-CN", "zh-CN-XiaoxiaoMultilingualNeural", false, "test");
        Map<?, ?> ready = (Map<?, ?>) awaitEvent("onAiSessionReady");
        assertTrue(((String) ready.get("sessionId")).startsWith("session-"));
        assertEquals(ready.get("sessionId"), plugin.session.sessionId);
        SendTextMessageCoroutineKt.sendTextMessageCoroutine(TalreTecSdk.session, "hello", TalreTecSdk.aiCallback);
        assertTrue(((String) awaitEvent("onAiMessageFinished")).contains("answer to input_text: hello"));
    }

    @Test
    public void glassesThumbnailAnswersThePendingVisualQuestion() throws Exception {
        initialize();
        plugin.startAiChat("zh-CN", "zh-CN-XiaoxiaoMultilingualNeural", false, "test");
        awaitEvent("onAiSessionReady");
        plugin.pendingVisualQaPrompt = "what is this";
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new PluginActionHandler(plugin, 0).invoke(jpeg.toByteArray());
        Map<?, ?> qa = (Map<?, ?>) awaitEvent("onAiVisualQa");
        assertEquals("what is this", qa.get("prompt"));
        assertNull(plugin.pendingVisualQaPrompt);
        assertTrue(((String) awaitEvent("onAiMessageFinished")).contains("answer to visual_qa: what is this (1 images)"));
    }

    @Test
    public void interpretationAndSessionAreRefusedBeforeInitialize() {
        InterpretationConfig config = new InterpretationConfig("zh-CN", "en-US", false, null, 16000, 1280, 40, 1, false, false);
        assertFalse(TalreTecSdk.startSimultaneousInterpretation(config, plugin.interpretationCallback));
        assertEquals("startSimultaneousInterpretation failed: sdk is not initialized", ((Map<?, ?>) awaitEvent("onSimultaneousError")).get("message"));
        plugin.startAiChat("zh-CN", "v", false, "test");
        assertEquals("sdk is not initialized", ((Map<?, ?>) awaitEvent("onAiFailure")).get("reason"));
        assertFalse(plugin.sessionCreating.get());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void interpretationTaskTakesExternalAudio() {
        initialize();
        InterpretationConfig config = new InterpretationConfig("zh-CN", "en-US", false, null, 16000, 1280, 40, 1, false, false);
        assertTrue(TalreTecSdk.startSimultaneousInterpretation(config, plugin.interpretationCallback));
        Map<?, ?> started = (Map<?, ?>) awaitEvent("onSimultaneousStarted");
        assertEquals(TalreTecSdk.taskId, started.get("taskId"));
        assertTrue(TalreTecSdk.writeSimultaneousAudio(new byte[1280], false, TalreTecSdk.taskId));
        // Once the finished packet went out, the task takes no more audio.
        assertTrue(TalreTecSdk.writeSimultaneousAudio(new byte[0], true, TalreTecSdk.taskId));
        assertFalse(TalreTecSdk.writeSimultaneousAudio(new byte[1280], false, TalreTecSdk.taskId));
        TalreTecSdk.stopSimultaneousInterpretation(true);
        awaitEvent("onSimultaneousStopped");
        assertEquals("", TalreTecSdk.taskId);
    }
}
