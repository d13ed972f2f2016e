/*
 * Drives the glass device plugin through its method channel and records what it sends on its event
 * channel. The other side is the RCSP controller: getCustomValue exposes the bytes last received
 * for a command byte, and feedAudio pushes device audio in. Before each test the event channel
 * gets a listen call, so events reach ChannelTestBase's events list; after each test every
 * connected device is disconnected and the plugin destroyed. value and errorCode check replies
 * given at once, while send, await and delayedCall cover answers the plugin posts later while the
 * looper clock runs. eventData and awaitEvent read recorded events, and connect runs init,
 * registerCallback and connectDevice, then waits for connected state 1.
 */
package app.glass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.media.MediaFormat;
import android.os.Looper;
import com.fentelor.kunjing.app.ChannelTestBase;
import app.dispatch.CustomCmdParser;
import app.glass.sdk.GlassController;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.jl_fatfs.model.FatFile;
import com.jieli.jl_rcsp.impl.WatchOpImpl;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The glass_sdk jobs through the channel the start registers, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GlassSdkPluginTest extends ChannelTestBase {
    /**
     * Method channel the calls go to; EVENTS is the event channel the plugin reports on.
     */
    static final String CHANNEL = "com.fentelor.kunjing.app/glass_sdk";
    static final String EVENTS = "com.fentelor.kunjing.app/glass_sdk_events";
    static final String MAC = "12:34:56:78:9A:BC";

    @Before
    public void listen() {
        // An event channel only gets its sink once Dart sends listen, so without this call no
        // events would be recorded.
        call(EVENTS, "listen", null);
    }

    @After
    public void disconnectAll() {
        RCSPController rcsp = RCSPController.getInstance();
        // Every device, not just the one in use, is disconnected so the next test starts from
        // disconnected state 2; idle lets the disconnect callbacks run before destroy.
        for (BluetoothDevice device : rcsp.getConnectedDeviceList()) {
            rcsp.disconnectDevice(device);
        }
        idle();
        call(CHANNEL, "destroy", null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each pass moves the looper clock 50 ms and parks for 5 ms of real time, until the condition
     * holds; the assert inside the loop fails with the label once 10 s of real time pass.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The main looper's clock runs at ten times real time, so the app's 10 s timeouts don't
            // overtake a device answer that is still on its way.
            java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);
        }
    }

    /** The success value of a call on glass_sdk. */
    Object value(String method, Object... keysAndValues) {
        // Fails the test on an error reply or a notImplemented reply, so a misspelt method name
        // cannot pass as a null value.
        Reply reply = call(CHANNEL, method, args(keysAndValues));
        assertNull(method + " failed: " + reply.error, reply.error);
        assertFalse(method + " not implemented", reply.notImplemented);
        return reply.value;
    }

    /** The error code of a call on glass_sdk that must fail. */
    String errorCode(String method, Object... keysAndValues) {
        // Fails unless the reply is a FlutterException, and shows the success value in the message
        // if one came back instead.
        Reply reply = call(CHANNEL, method, args(keysAndValues));
        assertTrue(method + " answered " + reply.value, reply.error instanceof FlutterException);
        return ((FlutterException) reply.error).code;
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A call whose answer the app posts after a delay: the main looper's clock runs on until it comes. */
    Reply delayedCall(String method, Object... keysAndValues) {
        // For answers the plugin posts after a delay; call would read the reply before it exists.
        return await(method, send(method, keysAndValues));
    }

    /** Sends a call without waiting for its answer. */
    AtomicReference<ByteBuffer> send(String method, Object... keysAndValues) {
        AtomicReference<ByteBuffer> answer = new AtomicReference<>();
        // Encodes the call with StandardMethodCodec and hands it to the messenger as if from Dart;
        // the reply callback stores the raw reply buffer, which stays null until the plugin
        // answers.
        messenger.handleMessageFromDart(CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args(keysAndValues))), answer::set);
        return answer;
    }

    Reply await(String method, AtomicReference<ByteBuffer> answer) {
        waitFor(method + "'s answer", () -> answer.get() != null);
        // The reply is decoded only after it arrives, with the base class's decode.
        return decode(answer.get());
    }

    Object delayedValue(String method, Object... keysAndValues) {
        Reply reply = delayedCall(method, keysAndValues);
        assertNull(method + " failed: " + reply.error, reply.error);
        return reply.value;
    }

    /**
     * Each recorded event is a pair of channel name and payload; this keeps the data of every
     * event on EVENTS whose "event" key equals name, in arrival order.
     */
    List<Object> eventData(String name) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : events) {
            if (EVENTS.equals(event[0]) && event[1] instanceof Map && name.equals(((Map<?, ?>) event[1]).get("event"))) {
                data.add(((Map<?, ?>) event[1]).get("data"));
            }
        }
        return data;
    }

    /**
     * Returns the latest data for the event, so a test that expects a fresh answer clears events
     * first.
     */
    Object awaitEvent(String name) {
        waitFor(name, () -> !eventData(name).isEmpty());
        List<Object> data = eventData(name);
        return data.get(data.size() - 1);
    }

    /**
     * State 1 means connected and 2 disconnected, as getCurrentState reports before and after
     * connect.
     */
    boolean stateReported(int state) {
        return eventData("onConnectionStateChanged").stream().anyMatch(d -> Integer.valueOf(state).equals(((Map<?, ?>) d).get("state")));
    }

    void connect() {
        assertEquals(true, value("init"));
        assertEquals(true, value("registerCallback"));
        // connectDevice answers true before the link exists, so connect waits for the state-1
        // event.
        assertEquals(true, value("connectDevice", "mac", MAC));
        waitFor("connected", () -> stateReported(1));
    }

    /**
     * Bytes the controller last received for the given custom command, or null if that command was
     * never sent.
     */
    static byte[] custom(int cmd) {
        return RCSPController.getInstance().getCustomValue(cmd);
    }

    @Test
    public void connectsReportsStateAndBatteryThenDisconnects() {
        // With no device connected the current state is 2.
        assertEquals(2, value("getCurrentState"));
        connect();
        assertEquals(1, value("getCurrentState"));
        // The battery event arrives by itself after connecting; only its left value is checked.
        assertEquals(100, ((Map<?, ?>) awaitEvent("onDeviceBattery")).get("left"));
        Map<?, ?> status = (Map<?, ?>) value("queryBleOtaStatus");
        assertEquals(true, status.get("isDeviceConnected"));
        assertEquals("1.0.0.0", status.get("versionName"));

        // Scan data is an OTA device when its manufacturer data holds the OTA marker.
        assertEquals(true, value("parseBleMessage", "rawData", new byte[] {6, -1, 'J', 'L', 'O', 'T', 'A'}));
        // A record of length 3 and type 0xFF (manufacturer data in a BLE advertisement) holding 1,
        // 2 has no marker, so it is no OTA device.
        assertEquals(false, value("parseBleMessage", "rawData", new byte[] {3, -1, 1, 2}));
        assertEquals(false, value("stopReconnect"));

        // disconnectDevice answers true at once; the state-2 event confirms the link is gone.
        assertEquals(true, value("disconnectDevice", "mac", MAC));
        waitFor("disconnected", () -> stateReported(2));
        assertEquals(2, value("getCurrentState"));
        assertEquals(true, value("unregisterCallback"));
        assertEquals(true, value("destroy"));
    }

    @Test
    public void deviceSettingsReachTheDeviceAndComeBack() {
        connect();
        // Video time: frame AA F0 B6 <hi> <lo> B7 55; audio time AA F0 B9 <hi> <lo> BA 55.
        assertEquals(true, value("setVideoTime", "seconds", 300));
        assertEquals(true, value("setAudioTime", "minutes", 5));
        waitFor("times on the device", () -> custom(0xB6) != null && custom(0xB9) != null);
        // 300 seconds goes as two big-endian bytes: 300 = 1 × 256 + 44, giving {1, 44}; 5 minutes
        // fits the low byte as {0, 5}.
        assertArrayEquals(new byte[] {1, 44}, custom(0xB6));
        assertArrayEquals(new byte[] {0, 5}, custom(0xB9));
        // getVideoTime answers null at once and only sends the B8 query that the next wait looks
        // for.
        assertNull(value("getVideoTime"));
        waitFor("video time query", () -> custom(0xB8) != null);

        // The ANC mode answer comes back through the device's report and the frame parser.
        assertEquals(2, value("setScreenHealthAncMode", "mode", 2));
        assertEquals(2, awaitEvent("onScreenHealthAncModeChanged"));

        // EQ: the device reports the values it was given, keyed by mode.
        assertEquals(true, value("configEqInfo", "eqInfoMap", Collections.singletonMap("3", Arrays.asList(1, -2, 3))));
        assertEquals(Collections.singletonMap("3", Arrays.asList(1, -2, 3)), awaitEvent("onEqChanged"));
        // Cleared so awaitEvent can only see the report that answers getEqInfo, not the one left
        // by configEqInfo.
        events.clear();
        assertEquals(true, value("getEqInfo"));
        assertEquals(Collections.singletonMap("3", Arrays.asList(1, -2, 3)), awaitEvent("onEqChanged"));

        // Key settings: what is set is what the device reports back.
        assertEquals(true, value("setKeyFunction", "keySettingsData", Arrays.asList(1, 2, 3)));
        // Set and get are reported by separate events, and the get event returns the three values
        // exactly as they were set.
        assertEquals(true, ((Map<?, ?>) awaitEvent("onKeyFunctionSet")).get("success"));
        assertEquals(true, value("getKeyFunction"));
        assertEquals(Arrays.asList(1, 2, 3), ((Map<?, ?>) awaitEvent("onKeyFunctionGet")).get("data"));

        // A repeated 6-byte frame within 300 ms is reported once.
        byte[] frame = {-86, -16, 0x10, 1, 0x11, 85};
        // The first send reaches the device and comes back as a custom data event.
        assertEquals(true, value("sendCustomData", "data", frame));
        waitFor("custom data", () -> eventData("onCustomDataReceived").stream().anyMatch(d -> Arrays.equals(frame, (byte[]) d)));
        assertEquals(true, value("sendCustomData", "data", frame));
        // idle runs only the tasks already due without moving the looper clock, so the second send
        // stays inside the 300 ms window and the count stays 1.
        idle();
        assertEquals(1, eventData("onCustomDataReceived").stream().filter(d -> Arrays.equals(frame, (byte[]) d)).count());

        // Commands whose bytes the code holds blank still answer.
        assertEquals(true, value("sendFunctionCommand", "function", "TAKE_PHOTO"));
        assertEquals(true, value("sendFileDownloadComplete", "state", 1));
        assertEquals(true, value("restartDevice"));
        assertNull(value("restoreDevice"));
        assertEquals(true, value("getResolution"));
        assertEquals(true, value("setResolution", "resolution", 1));
        assertEquals(true, value("getAudioTime"));
        assertEquals(true, value("getScreenCaseBattery"));
        // The ANC query (E1) is answered by the device's E2 report of the mode last set.
        assertEquals(2, delayedValue("getScreenHealthAncMode"));
        assertEquals(1, delayedValue("setScreenHealthAncMode", "mode", 1));
        assertEquals(1, delayedValue("getScreenHealthAncMode"));
    }

    @Test
    public void recordingStreamsDeviceOpusAsRawAndDecodedAudio() throws Exception {
        connect();
        // The start answers true at once; the device's acceptance shows up later as a true
        // record-state event.
        assertEquals(true, value("startJieliRecording"));
        waitFor("record state", () -> eventData("onDeviceRecordState").contains(true));

        // At 16 kHz a 320-sample frame lasts 20 ms, and 16,000 bit/s with VBR off gives 320 bits
        // per frame, so each packet is exactly 40 bytes.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        short[] pcm = new short[320];
        // A 440 Hz sine with amplitude 8000 gives the encoder a real signal to code.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        byte[] packet = new byte[40];
        assertEquals(40, encoder.encode(pcm, 0, 320, packet, 0, 40));
        // The device wraps the packet in an RCSP envelope: FE DC BA 80 01 00 CA <n> 04 ... EF.
        byte[] framed = new byte[50];
        System.arraycopy(new byte[] {-2, -36, -70, -128, 1, 0, -54, 41, 4}, 0, framed, 0, 9);
        System.arraycopy(packet, 0, framed, 9, 40);
        framed[49] = -17;
        assertTrue(RCSPController.getInstance().feedAudio(framed));

        waitFor("decoded audio", () -> !eventData("onRecordData").isEmpty());
        // The raw event carries the packet with the envelope stripped.
        assertArrayEquals(packet, (byte[]) eventData("onRecordRawData").get(0));
        // Decoding gives 320 16-bit samples, which is 640 bytes of PCM.
        assertEquals(640, ((byte[]) eventData("onRecordData").get(0)).length);
        // An envelope without its closing EF is not stripped.
        byte[] open = Arrays.copyOf(framed, 49);
        assertTrue(RCSPController.getInstance().feedAudio(open));
        waitFor("raw data", () -> eventData("onRecordRawData").size() == 2);
        assertArrayEquals(open, (byte[]) eventData("onRecordRawData").get(1));

        // The stop answer is posted later; when it comes, a false record-state event has been sent
        // too, and a second stop answers false.
        assertEquals(true, delayedValue("stopJieliRecording"));
        assertTrue(eventData("onDeviceRecordState").contains(false));
        assertEquals(false, value("stopJieliRecording"));

        // Video stabilisation starts, but the licence is refused: the video stays as it was.
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        // Registers a 64×48 AVC track for this file with ShadowMediaExtractor, so the extractor
        // finds a video track in the three-byte file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), new byte[16]);
        assertEquals(true, value("startVideoAwEis", "videoPath", video.getPath()));
        // The stabilisation runs on a thread named "eis"; the wait ends once no such thread is
        // left.
        waitFor("the EIS run", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "eis".equals(t.getName())));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(video.toPath()));
        // The run that could not finish leaves no .tmp file next to the video.
        assertFalse(new File(video.getPath() + ".tmp").exists());
    }

    @Test
    public void wifiAndFilesAnswerFromTheDevice() {
        // Both Wi-Fi calls work with no device connected; the first starts the system Wi-Fi
        // settings screen, which the shadow activity records.
        assertEquals(true, value("openWifiSettings"));
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(true, value("requestSystemWifiReconnect"));
        connect();
        // getWifiInfo sends AA F0 A4 01 A5 55; the device's A4 reply carries its SSID and password.
        assertEquals(true, value("getWifiInfo"));
        // The reply to getWifiInfo here carries an empty SSID.
        assertEquals("", ((Map<?, ?>) awaitEvent("onWifiInfoReceived")).get("ssid"));
        assertEquals(true, value("getWifiVersion"));
        assertEquals(true, value("getDeviceFileNum"));
        waitFor("queries on the device", () -> custom(0xF2) != null && custom(0xA1) != null);
        // needSize comes back as a Number, so it is compared as a long; 1024 bytes fits, so enough
        // is true.
        Map<?, ?> size = (Map<?, ?>) value("checkWatchSysLeftSize", "needSize", 1024);
        assertEquals(1024L, ((Number) size.get("needSize")).longValue());
        assertEquals(true, size.get("enough"));
    }

    @Test
    public void otaSendsTheFirmwareAndReportsTheResult() throws Exception {
        assertEquals(true, value("init"));
        // The BLE-type connect reports the same state-1 event as connectDevice.
        assertEquals(true, value("connectDeviceBleType", "mac", MAC));
        waitFor("connected", () -> stateReported(1));
        assertEquals("1.0.0.0", value("getBleVersion"));
        // Wi-Fi OTA: the device gets the firmware URL in frame AA F0 BC <url> BD 55.
        assertEquals(true, value("startOTA", "url", "http://127.0.0.1/fw.bin"));
        waitFor("OTA URL", () -> custom(0xBC) != null);
        // The URL bytes the device got are compared as UTF-8 text.
        assertEquals("http://127.0.0.1/fw.bin", new String(custom(0xBC), java.nio.charset.StandardCharsets.UTF_8));

        // A firmware file that is not there ends the OTA with a failed result.
        assertEquals(true, value("startBleOTA", "filePath", "/no/such/firmware.ufw"));
        assertEquals(false, ((Map<?, ?>) awaitEvent("onBleOTAResult")).get("success"));
        // Cleared so the next result, started-count and progress checks see only the second OTA.
        events.clear();
        File firmware = File.createTempFile("firmware", ".ufw");
        // A firmware file of 2000 zero bytes is enough for the OTA to run to 100 % and succeed.
        Files.write(firmware.toPath(), new byte[2000]);
        assertEquals(true, value("startBleOTA", "filePath", firmware.getPath()));
        assertEquals(true, ((Map<?, ?>) awaitEvent("onBleOTAResult")).get("success"));
        // Exactly one started event, so the earlier failed run sent none.
        assertEquals(1, eventData("onBleOTAStarted").size());
        assertEquals(100, awaitEvent("onBleOTAProgress"));
        // The callbacks set aside for the OTA are back: device replies reach the app again.
        assertEquals(0, delayedValue("setScreenHealthAncMode", "mode", 0));
        assertEquals(0, awaitEvent("onScreenHealthAncModeChanged"));
        assertEquals(true, value("cancelBleOTA"));
        assertEquals(true, value("disconnectCurrentBleConnection"));
        waitFor("disconnected", () -> stateReported(2));
    }

    @Test
    public void barrageAndWallpaperGoToTheDevice() throws Exception {
        connect();
        assertEquals(true, value("addBarrage", "content", "hello"));
        waitFor("barrage", () -> custom(0x3C) != null);
        // The barrage text reaches the device as UTF-8 bytes under command 0x3C, and deleting it
        // sends the same bytes under 0x41.
        assertArrayEquals("hello".getBytes(java.nio.charset.StandardCharsets.UTF_8), custom(0x3C));
        assertEquals(true, value("deleteBarrage", "content", "hello"));
        waitFor("barrage deleted", () -> custom(0x41) != null);
        assertArrayEquals("hello".getBytes(java.nio.charset.StandardCharsets.UTF_8), custom(0x41));
        // The list request's bytes are blank in the code, so the device sends no list: the call times out.
        assertEquals("BARRAGE_LIST_TIMEOUT", ((FlutterException) delayedCall("getBarrageList").error).code);

        assertEquals(true, value("notifyWallpaperWatchConnection"));
        // A missing file fails with WALLPAPER_UPLOAD_ERROR, and the message names the path.
        Reply missing = delayedCall("uploadWallpaper", "filePath", "/no/such/wallpaper.gif", "width", 1, "height", 1);
        assertEquals("WALLPAPER_UPLOAD_ERROR", ((FlutterException) missing.error).code);
        assertEquals("Wallpaper file does not exist: /no/such/wallpaper.gif", missing.error.getMessage());
        // A .TMP file that a broken upload left on the device goes before the new upload.
        WatchOpImpl watch = GlassController.getInstance().deviceDataNotifier;
        File stale = new File(Files.createTempDirectory("watch").toFile(), "OLD.TMP");
        Files.write(stale.toPath(), new byte[10]);
        AtomicReference<Integer> stored = new AtomicReference<>();
        // The file is stored under its own name; a stop result of 0 is what the wait below treats
        // as stored.
        watch.createWatchFile(stale.getPath(), false, new OnFatFileProgressListener() {
            @Override
            public void onStart(String filePath) {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onStop(int result) {
                stored.set(result);
            }
        });
        waitFor("the stale file", () -> Integer.valueOf(0).equals(stored.get()));
        File gif = File.createTempFile("wallpaper", ".gif");
        byte[] content = new byte[3000];
        // A 3000-byte file that starts with the GIF89a signature, the rest zeros.
        System.arraycopy("GIF89a".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, content, 0, 6);
        Files.write(gif.toPath(), content);
        assertEquals(true, delayedValue("uploadWallpaper", "filePath", gif.getPath(), "width", 320, "height", 240, "playTimes", 1));
        assertEquals(100, awaitEvent("onWallpaperUploadProgress"));
        // Width 320 goes as 65 + 255, height 240 as 0 + 240.
        assertArrayEquals(new byte[] {65, (byte) 255}, custom(0x45));
        // 240 fits in the low byte, so its high byte is 0.
        assertArrayEquals(new byte[] {0, (byte) 240}, custom(0x46));
        AtomicReference<List<String>> files = new AtomicReference<>();
        // Lists the device's files after the upload: the new wallpaper is there and the stale .TMP
        // file has been removed.
        watch.listWatchList(new OnWatchOpCallback<ArrayList<FatFile>>() {
            @Override
            public void onSuccess(ArrayList<FatFile> list) {
                files.set(list.stream().map(FatFile::getPath).collect(Collectors.toList()));
            }

            @Override
            public void onFailed(BaseError error) {
            }
        });
        waitFor("the device's files", () -> files.get() != null);
        assertTrue(files.get().contains("/TEST.RES"));
        assertFalse(files.get().contains("/OLD.TMP"));
    }

    @Test
    public void disconnectedAndInvalidCallsAnswerWithErrors() throws Exception {
        // With no device connected the ANC call fails with SCREEN_HEALTH_ANC_ERROR and the message
        // "Device is null".
        Reply anc = call(CHANNEL, "setScreenHealthAncMode", args("mode", 1));
        assertEquals("SCREEN_HEALTH_ANC_ERROR", ((FlutterException) anc.error).code);
        assertEquals("Device is null", anc.error.getMessage());
        // Mode 3 is rejected as INVALID_ARGUMENT even with no device, so the range check runs
        // before the device check; a blank barrage text and a blank OTA path are checked first in
        // the same way.
        assertEquals("INVALID_ARGUMENT", errorCode("setScreenHealthAncMode", "mode", 3));
        assertEquals("STORAGE_CHECK_ERROR", errorCode("checkWatchSysLeftSize", "needSize", 1));
        assertEquals("INVALID_ARGUMENT", errorCode("checkWatchSysLeftSize"));
        assertEquals("BARRAGE_OPERATION_ERROR", errorCode("addBarrage", "content", "x"));
        assertEquals("INVALID_ARGUMENT", errorCode("addBarrage", "content", " "));
        assertEquals("INVALID_ARGUMENT", errorCode("configEqInfo"));
        assertEquals("INVALID_ARGUMENT", errorCode("setKeyFunction", "keySettingsData", Collections.emptyList()));
        assertEquals("INVALID_ARGUMENT", errorCode("disconnectDevice"));
        assertEquals("INVALID_ARGUMENT", errorCode("startBleOTA", "filePath", " "));
        // A non-blank path with no connection is refused as DISCONNECTED.
        assertEquals("DISCONNECTED", errorCode("startBleOTA", "filePath", "/fw.ufw"));
        // A width of 0 is refused as INVALID_WALLPAPER before any file check.
        assertEquals("INVALID_WALLPAPER", errorCode("uploadWallpaper", "filePath", "/w.gif", "width", 0, "height", 1));
        assertEquals("WALLPAPER_UPLOAD_ERROR", errorCode("uploadWallpaper", "filePath", "/w.gif", "width", 1, "height", 1));
        assertEquals("WALLPAPER_DEVICE_UNAVAILABLE", errorCode("notifyWallpaperWatchConnection"));
        // These calls answer false rather than an error when there is no device or the data is
        // empty.
        assertEquals(false, value("startJieliRecording"));
        assertEquals(false, value("stopJieliRecording"));
        assertEquals(false, value("sendCustomData", "data", new byte[0]));
        assertEquals(false, value("parseBleMessage", "rawData", new byte[0]));
        // Dropping the BLE connection answers true even when none exists.
        assertEquals(true, value("disconnectCurrentBleConnection"));
        // Key settings come in threes (key, action, function): anything else is reported as failed.
        assertEquals(true, value("setKeyFunction", "keySettingsData", Arrays.asList(1, 2)));
        // The call itself answered true; the failure only shows in the set event.
        assertEquals(false, ((Map<?, ?>) awaitEvent("onKeyFunctionSet")).get("success"));
        // The device goes away before it takes the recording mode: the start answers false.
        connect();
        // The start is sent without waiting, and the device is dropped before it can take the
        // recording mode, so the answer read afterwards is false.
        AtomicReference<ByteBuffer> start = send("startJieliRecording");
        RCSPController.getInstance().disconnectDevice(RCSPController.getInstance().getUsingDevice());
        assertEquals(false, await("startJieliRecording", start).value);
        // The time-sync frame reads its bytes from an empty array, so it always fails.
        assertEquals("ERROR", errorCode("sendCurrentTimeToDevice"));
    }

    @Test
    public void deviceRepliesFollowTheirFrameRules() {
        connect();
        // An ANC reply with a mode outside 0..2 is dropped; a 7-byte frame is no custom data.
        assertEquals(true, value("sendCustomData", "data", new byte[] {-86, -16, -30, 7, -29, 85}));
        assertEquals(true, value("sendCustomData", "data", new byte[] {-86, -16, 0x10, 1, 2, 0x11, 85}));
        // The Wi-Fi reply: 8 bytes, then SSID and password in 32-byte fields.
        byte[] wifi = new byte[3 + 8 + 64 + 2];
        System.arraycopy(new byte[] {-86, -16, -92}, 0, wifi, 0, 3);
        System.arraycopy("home".getBytes(java.nio.charset.StandardCharsets.UTF_8), 0, wifi, 11, 4);
        System.arraycopy("secret".getBytes(java.nio.charset.StandardCharsets.UTF_8), 0, wifi, 43, 6);
        // The closing bytes are A5 55, matching the A4 command byte in the header.
        wifi[wifi.length - 2] = -91;
        wifi[wifi.length - 1] = 85;
        assertEquals(true, value("sendCustomData", "data", wifi));
        Map<?, ?> info = (Map<?, ?>) awaitEvent("onWifiInfoReceived");
        assertEquals("home", info.get("ssid"));
        assertEquals("secret", info.get("pwd"));
        List<Object> frames = eventData("onCustomDataReceived");
        // Only the ANC frame is reported as custom data; the 7-byte frame and the Wi-Fi reply are
        // not.
        assertEquals(1, frames.size());
        assertArrayEquals(new byte[] {-86, -16, -30, 7, -29, 85}, (byte[]) frames.get(0));
        assertTrue(eventData("onScreenHealthAncModeChanged").isEmpty());
    }

    @Test
    public void repliesAreParsedAgainAfterADestroyWhileAFrameWaits() {
        connect();
        // This first frame has to come back before the parser's worker is blocked, so it is
        // already handled.
        byte[] frame = {-86, -16, 0x10, 2, 0x11, 85};
        assertEquals(true, value("sendCustomData", "data", frame));
        waitFor("the first frame", () -> !eventData("onCustomDataReceived").isEmpty());
        // The parser's worker is busy and the next device frame waits for it when the plugin goes.
        CustomCmdParser.getInstance().executor.execute(() -> {
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
        });
        assertEquals(true, value("sendCustomData", "data", new byte[] {-86, -16, 0x12, 2, 0x13, 85}));
        // The second frame's custom data event arrives even though the parser's worker is still
        // busy.
        waitFor("the waiting frame", () -> eventData("onCustomDataReceived").size() == 2);
        // The device is dropped and the plugin destroyed while the blocked task still holds the
        // worker.
        RCSPController.getInstance().disconnectDevice(RCSPController.getInstance().getUsingDevice());
        idle();
        assertEquals(true, value("destroy"));

        events.clear();
        connect();
        // After reconnecting, the ANC call gets its answer of 1, which needs the device's report
        // to be parsed again.
        assertEquals(1, delayedValue("setScreenHealthAncMode", "mode", 1));
    }
}
