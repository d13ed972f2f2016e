/*
 * Robolectric tests that drive the plugin through its method and event channels. One checks that a
 * location snapshot is validated and survives a stop and restart. The other checks that the
 * external PCM recorder emits a packet of the requested size and clears its recorder and job once
 * stopped. Each test first sends listen on the events channel, and awaitEvent then searches the
 * events that channel delivers.
 */
package app.audio.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import app.talretec.AiSessionConfig;
import app.talretec.SmartAbilityAdapter;
import com.fentelor.kunjing.app.ChannelTestBase;
import io.flutter.plugin.common.FlutterException;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import prilaza.sdk.action.SdkFlutterPlugin;

/**
 * The little_fan_sdk plugin's local jobs through its channel as the start registers it: the
 * external PCM recorder and the location snapshot the AI session reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAudioBridgeTest extends ChannelTestBase {
    static final String CHANNEL = "com.fentelor.kunjing.app/little_fan_sdk";
    static final String EVENTS = "com.fentelor.kunjing.app/little_fan_sdk_events";

    @Before
    public void listen() {
        call(EVENTS, "listen", null);
    }

    /** The plugin the start registered on little_fan_sdk. */
    private ExternalAudioBridge plugin() {
        // Fetched from the engine's plugin registry on every call, so after a restart it returns
        // the new start's handler.
        return ((SdkFlutterPlugin) activity.getFlutterEngine().getPlugins().get(SdkFlutterPlugin.class)).getPrilaZaHandler();
    }

    /**
     * Polls for up to ten seconds. Each pass runs the main looper's pending tasks so posted events
     * are delivered, then scans the recorded events for one on EVENTS whose map names the event. A
     * timeout fails and lists what did arrive.
     */
    private Map<?, ?> awaitEvent(String name) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (EVENTS.equals(event[0]) && name.equals(((Map<?, ?>) event[1]).get("event"))) {
                    return (Map<?, ?>) event[1];
                }
            }
            Thread.yield();
        }
        throw new AssertionError("no " + name + " in " + events);
    }

    @Test
    public void locationSnapshotIsKeptForTheNextStart() {
        // A snapshot with only a latitude is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", ((FlutterException) call(CHANNEL, "setLocationSnapshot", Map.of("latitude", 31.23)).error).code);
        assertEquals(true, call(CHANNEL, "setLocationSnapshot",
                Map.of("latitude", 31.23, "longitude", 121.47, "accuracy", 8.5, "address", "Shanghai")).value);
        // A new start has only what setLocationSnapshot saved in little_fan_location.
        stopProgram();
        startProgram();
        // The adapter reads the location and the address through an AiSessionCallback over the
        // restarted plugin's handler.
        SmartAbilityAdapter adapter = new SmartAbilityAdapter(new AiSessionCallback(plugin()), new AiSessionConfig("zh-CN", "v", false));
        Location location = adapter.locationAction();
        assertEquals(31.23, location.getLatitude(), 0);
        assertEquals(121.47, location.getLongitude(), 0);
        // Accuracy comes back as a float, hence 8.5f.
        assertEquals(8.5f, location.getAccuracy(), 0);
        assertEquals("Shanghai", adapter.addressAction());
    }

    @Test
    public void externalRecorderEmitsPacketsUntilStopped() throws Exception {
        // A microphone gives its packets in real time (Robolectric's returns at once, unpaced).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps sizeInBytes / 32 milliseconds, so a 1280-byte read takes 40 ms; for
                    // 16-bit mono at 16000 Hz, 32 bytes is one millisecond.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // Keeps the interrupt status set so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Reports the full request as read, so each read fills a whole packet.
                return sizeInBytes;
            }
        });
        assertEquals(true, call(CHANNEL, "startExternalPcmRecorder",
                Map.of("sampleRate", 16000, "packetSizeBytes", 1280, "audioSource", 1)).value);
        Map<?, ?> data = (Map<?, ?>) awaitEvent("onExternalRecorderData").get("data");
        assertEquals(1280, ((byte[]) data.get("bytes")).length);
        assertEquals(true, call(CHANNEL, "stopExternalPcmRecorder", null).value);
        // Polls the recorder field for up to five seconds, since it may clear only after stop has
        // replied; after that, both fields must be null.
        long deadline = System.currentTimeMillis() + 5_000;
        while (plugin().externalRecorder != null && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertNull(plugin().externalRecorder);
        assertNull(plugin().recordingJob);
    }
}
