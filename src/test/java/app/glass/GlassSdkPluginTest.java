package app.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.media.MediaFormat;
import android.os.Looper;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The glass_sdk jobs through GlassSdkPlugin's public calls, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GlassSdkPluginTest {
    private static final String MAC = "12:34:56:78:9A:BC";

    /** A method-call answer. */
    static final class Answer implements MethodChannel.Result {
        volatile boolean done;
        volatile Object value;
        volatile String errorCode;
        volatile String errorMessage;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            errorCode = "notImplemented";
            done = true;
        }
    }

    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    private GlassSdkPlugin plugin;

    @Before
    public void startPlugin() {
        plugin = new GlassSdkPlugin(RuntimeEnvironment.getApplication());
        new GlassCallbackHandler(plugin).onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add((Map<?, ?>) event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
        plugin.registerCallbacksAfterOta();
    }

    @After
    public void stopPlugin() {
        RCSPController rcsp = RCSPController.getInstance();
        for (BluetoothDevice device : rcsp.getConnectedDeviceList()) {
            rcsp.disconnectDevice(device);
        }
        idle();
        plugin.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            Thread.yield();
        }
    }

    private static Answer await(Answer answer) {
        waitFor("the answer", () -> answer.done);
        return answer;
    }

    private List<Object> eventData(String name) {
        List<Object> data = new ArrayList<>();
        for (Map<?, ?> e : events) {
            if (name.equals(e.get("event"))) data.add(e.get("data"));
        }
        return data;
    }

    private void connect() {
        Answer answer = await(answerOf(r -> plugin.connectDevice(MAC, r)));
        assertEquals(true, answer.value);
        waitFor("connected", () -> eventData("onConnectionStateChanged").stream()
                .anyMatch(d -> Integer.valueOf(1).equals(((Map<?, ?>) d).get("state"))));
    }

    private interface Call {
        void run(MethodChannel.Result result);
    }

    private static Answer answerOf(Call call) {
        Answer answer = new Answer();
        call.run(answer);
        return answer;
    }

    @Test
    public void connectsReportsStateAndBatteryThenDisconnects() {
        connect();
        assertEquals(1, await(answerOf(plugin::getConnectionState)).value);
        waitFor("battery", () -> !eventData("onDeviceBattery").isEmpty());
        Map<?, ?> battery = (Map<?, ?>) eventData("onDeviceBattery").get(0);
        assertEquals(100, battery.get("left"));
        Map<?, ?> status = (Map<?, ?>) await(answerOf(plugin::getDeviceStatus)).value;
        assertEquals(true, status.get("isDeviceConnected"));

        assertEquals(true, await(answerOf(r -> plugin.disconnectDevice(MAC, r))).value);
        waitFor("disconnected", () -> eventData("onConnectionStateChanged").stream()
                .anyMatch(d -> Integer.valueOf(2).equals(((Map<?, ?>) d).get("state"))));
        assertEquals(2, await(answerOf(plugin::getConnectionState)).value);
    }

    @Test
    public void deviceSettingsReachTheDeviceAndComeBack() {
        connect();
        // Video time: frame AA F0 B6 <hi> <lo> B7 55; the device keeps the value.
        assertEquals(true, await(answerOf(r -> GlassSdkPlugin.sendValueCommand(300, r))).value);
        waitFor("video time on the device", () -> RCSPController.getInstance().getCustomValue(0xB6) != null);
        assertTrue(Arrays.equals(new byte[] {1, 44}, RCSPController.getInstance().getCustomValue(0xB6)));

        // The ANC mode answer comes back through the device's report and the frame parser.
        assertEquals(2, await(answerOf(r -> plugin.setAncMode(2, r))).value);
        assertEquals(2, eventData("onScreenHealthAncModeChanged").get(0));

        // EQ: the device reports the values it was given, keyed by mode.
        Map<String, List<Number>> eq = Collections.singletonMap("3", Arrays.asList(1, -2, 3));
        assertEquals(true, await(answerOf(r -> plugin.setEqInfo(eq, r))).value);
        waitFor("EQ", () -> !eventData("onEqChanged").isEmpty());
        assertEquals(Collections.singletonMap("3", Arrays.asList(1, -2, 3)), eventData("onEqChanged").get(0));

        // Key settings: what is set is what the device reports back.
        GlassController().configKeySettings(new byte[] {1, 2, 3});
        waitFor("key set", () -> !eventData("onKeyFunctionSet").isEmpty());
        assertEquals(true, ((Map<?, ?>) eventData("onKeyFunctionSet").get(0)).get("success"));
        assertEquals(true, await(answerOf(plugin::queryDeviceSettings)).value);
        waitFor("key get", () -> !eventData("onKeyFunctionGet").isEmpty());
        assertEquals(Arrays.asList(1, 2, 3), ((Map<?, ?>) eventData("onKeyFunctionGet").get(0)).get("data"));

        // A repeated 6-byte frame within 300 ms is reported once.
        assertEquals(true, await(answerOf(r -> GlassSdkPlugin.sendCustomData(new byte[] {-86, -16, 0x10, 1, 0x11, 85}, r))).value);
        byte[] frame = {-86, -16, 0x10, 1, 0x11, 85};
        waitFor("custom data", () -> eventData("onCustomDataReceived").stream().anyMatch(d -> Arrays.equals(frame, (byte[]) d)));
        idle();
        assertEquals(1, eventData("onCustomDataReceived").stream().filter(d -> Arrays.equals(frame, (byte[]) d)).count());
    }

    private static app.glass.sdk.GlassController GlassController() {
        return app.glass.sdk.GlassController.getInstance();
    }

    @Test
    public void recordingStreamsDeviceOpusAsRawAndDecodedAudio() throws Exception {
        connect();
        assertEquals(true, await(answerOf(plugin::startTranslation)).value);
        waitFor("record state", () -> eventData("onDeviceRecordState").contains(true));

        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        short[] pcm = new short[320];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        byte[] packet = new byte[40];
        assertEquals(40, encoder.encode(pcm, 0, 320, packet, 0, 40));
        assertTrue(RCSPController.getInstance().feedAudio(packet));

        waitFor("decoded audio", () -> !eventData("onRecordData").isEmpty());
        assertTrue(Arrays.equals(packet, (byte[]) eventData("onRecordRawData").get(0)));
        assertEquals(640, ((byte[]) eventData("onRecordData").get(0)).length);

        Answer stop = answerOf(plugin::stopRecording);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(true, await(stop).value);
        assertFalse(plugin.recording);
        assertTrue(eventData("onDeviceRecordState").contains(false));
    }

    @Test
    public void bleOtaSendsTheFirmwareAndReportsTheResult() throws Exception {
        connect();
        File firmware = File.createTempFile("firmware", ".ufw");
        Files.write(firmware.toPath(), new byte[2000]);
        com.jieli.jl_bt_ota.impl.BluetoothOTAManager ota = plugin.getOrCreateOtaManager();
        ota.configure(com.jieli.jl_bt_ota.model.BluetoothOTAConfigure.createDefault().setMtu(509)
                .setFirmwareFilePath(firmware.getPath()));
        ota.onBtDeviceConnection(plugin.resolveConnectedDevice(), 1);
        ota.startOTA(new GlassCallbackHandler(plugin));
        waitFor("OTA result", () -> !eventData("onBleOTAResult").isEmpty());
        assertEquals(1, eventData("onBleOTAStarted").size());
        assertEquals(100, eventData("onBleOTAProgress").get(eventData("onBleOTAProgress").size() - 1));
        assertEquals(true, ((Map<?, ?>) eventData("onBleOTAResult").get(0)).get("success"));
    }

    @Test
    public void storageAndBarrageAnswerFromTheDevice() {
        connect();
        Map<?, ?> size = (Map<?, ?>) await(answerOf(r -> plugin.checkStorageSpace(1024L, r))).value;
        assertEquals(1024L, size.get("needSize"));
        assertEquals(true, size.get("enough"));
        assertEquals(true, await(answerOf(r -> plugin.sendBarrage("hello", r, new ModeCallback("hello", 1)))).value);
        assertNotNull(RCSPController.getInstance().getCustomValue(0x3C));
    }

    @Test
    public void wallpaperIsConvertedAndWrittenToTheDevice() throws Exception {
        connect();
        File gif = File.createTempFile("wallpaper", ".gif");
        byte[] content = new byte[3000];
        System.arraycopy("GIF89a".getBytes(), 0, content, 0, 6);
        Files.write(gif.toPath(), content);
        Answer answer = new Answer();
        GlassController().sendWallpaper(gif.getPath(), 320, 240, 1, new StartGuard(plugin, new java.util.concurrent.atomic.AtomicBoolean(false), answer));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!answer.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.yield();
        }
        assertEquals(true, await(answer).value);
        assertEquals(100, eventData("onWallpaperUploadProgress").get(eventData("onWallpaperUploadProgress").size() - 1));
        // Width 320 goes as 65 + 255, height 240 as 0 + 240.
        assertTrue(Arrays.equals(new byte[] {65, (byte) 255}, RCSPController.getInstance().getCustomValue(0x45)));
        assertTrue(Arrays.equals(new byte[] {0, (byte) 240}, RCSPController.getInstance().getCustomValue(0x46)));
    }

    @Test
    public void wifiJobsOpenSettingsAndRequestTheNetwork() {
        assertEquals(true, await(answerOf(plugin::openWifiSettings)).value);
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(true, await(answerOf(plugin::requestSystemWifiReconnect)).value);
        connect();
        // getWifiInfo sends AA F0 A4 01 A5 55.
        assertEquals(true, await(answerOf(r -> GlassSdkPlugin.sendCustomData(new byte[] {-86, -16, -92, 1, -91, 85}, r))).value);
        waitFor("wifi info", () -> !eventData("onWifiInfoReceived").isEmpty());
        assertEquals("", ((Map<?, ?>) eventData("onWifiInfoReceived").get(0)).get("ssid"));
    }

    @Test
    public void disconnectedAndInvalidCallsAnswerWithErrors() {
        Answer anc = await(answerOf(r -> plugin.setAncMode(1, r)));
        assertEquals("SCREEN_HEALTH_ANC_ERROR", anc.errorCode);
        assertEquals("Device is null", anc.errorMessage);
        assertEquals("INVALID_ARGUMENT", await(answerOf(r -> plugin.setAncMode(3, r))).errorCode);
        Answer storage = await(answerOf(r -> plugin.checkStorageSpace(1L, r)));
        assertEquals("STORAGE_CHECK_ERROR", storage.errorCode);
        assertEquals("BARRAGE_OPERATION_ERROR", await(answerOf(r -> plugin.sendBarrage("x", r, new ModeCallback("x", 1)))).errorCode);
        assertEquals("INVALID_ARGUMENT", await(answerOf(r -> plugin.sendBarrage(" ", r, new ModeCallback(" ", 1)))).errorCode);
        assertEquals(false, await(answerOf(plugin::startTranslation)).value);
        assertEquals(false, await(answerOf(plugin::stopRecording)).value);
        assertEquals(false, await(answerOf(r -> GlassSdkPlugin.sendCustomData(new byte[0], r))).value);
        // The time-sync frame reads its bytes from an empty array, so it always fails.
        assertEquals("ERROR", await(answerOf(GlassSdkPlugin::sendTimeSync)).errorCode);
    }

    @Test
    public void videoStabilisationStaysBehindItsLicence() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), new byte[16]);
        assertEquals(true, await(answerOf(r -> plugin.runFileTask(video.getPath(), r))).value);

        // The licence file is an asset the app does not hold: nothing is stabilised.
        app.eis.EisProcessor eis = new app.eis.EisProcessor(RuntimeEnvironment.getApplication());
        eis.width = 64;
        eis.height = 48;
        try {
            eis.prepare(video.getPath());
            fail("prepare without a licence");
        } catch (java.io.IOException expected) {
            assertEquals(0L, eis.nativeContext);
        }
    }

    @Test
    public void parsesDeviceFrames() {
        // An RCSP envelope around an Opus frame is stripped; other data passes unchanged.
        byte[] framed = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x80, 1, 0, (byte) 0xCA, 7, 4, 9, 8, (byte) 0xEF};
        assertTrue(Arrays.equals(new byte[] {9, 8}, GlassSdkPlugin.stripOpusEnvelope(plugin, framed)));
        byte[] open = Arrays.copyOf(framed, framed.length - 1);
        assertTrue(Arrays.equals(open, GlassSdkPlugin.stripOpusEnvelope(plugin, open)));

        // ANC reports: a valid mode is stored and sent out, an out-of-range one is dropped.
        app.dispatch.CustomCmdParser parser = app.dispatch.CustomCmdParser.getInstance();
        parser.handleScreenHealthAncResponse(new byte[] {-86, -16, -30, 7, -29, 85}, false);
        assertNull(plugin.pendingInteger);
        parser.handleScreenHealthAncResponse(new byte[] {-86, -16, -30, 1, -29, 85}, false);
        idle();
        assertEquals(Integer.valueOf(1), plugin.pendingInteger);
        assertEquals(Collections.singletonList(1), eventData("onScreenHealthAncModeChanged"));

        // Only 6-byte AA .. 55 frames count as custom data.
        GlassSdkPlugin.handleCustomData(plugin, new byte[] {-86, 1, 2, 3, 4, 5, 85});
        GlassSdkPlugin.handleCustomData(plugin, new byte[] {-86, 1, 2, 3, 4, 85});
        idle();
        assertEquals(1, eventData("onCustomDataReceived").size());
        assertFalse(eventData("onCustomDataReceived").isEmpty());
    }
}
