package app.audio.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import app.talretec.AiSessionConfig;
import app.talretec.SmartAbilityAdapter;
import com.fentelor.kunjing.app.ChannelTestBase;
import io.flutter.plugin.common.EventChannel;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's local jobs: the external PCM recorder and the location snapshot the AI session reads.
 * Pending until ExternalAudioBridge compiles (through TalreTecSdk, see TalreTecSdkTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAudioBridgeTest extends ChannelTestBase {
    private ExternalAudioBridge plugin;
    private final List<Map<?, ?>> sent = new CopyOnWriteArrayList<>();

    @Before
    public void attach() {
        plugin = new ExternalAudioBridge(activity);
        new SimultaneousCallback(plugin).onListen(null, new EventChannel.EventSink() {
            @Override public void success(Object event) { sent.add((Map<?, ?>) event); }
            @Override public void error(String code, String message, Object details) { }
            @Override public void endOfStream() { }
        });
    }

    private Map<?, ?> awaitEvent(String name) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map<?, ?> e : sent) {
                if (name.equals(e.get("event"))) return e;
            }
            Thread.yield();
        }
        throw new AssertionError("no " + name + " in " + sent);
    }

    @Test
    public void sessionLocationComesFromTheSavedSnapshot() {
        // As setLocationSnapshot stores it: coordinates as raw double bits, accuracy NaN when absent.
        activity.getSharedPreferences("little_fan_location", 0).edit()
                .putLong("latitude", Double.doubleToRawLongBits(31.23))
                .putLong("longitude", Double.doubleToRawLongBits(121.47))
                .putFloat("accuracy", 8.5f)
                .putString("address", "Shanghai")
                .putLong("capturedAt", 1700000000000L)
                .apply();
        SmartAbilityAdapter adapter = new SmartAbilityAdapter(new AiSessionCallback(plugin), new AiSessionConfig("zh-CN", "v", false));
        Location location = adapter.locationAction();
        assertEquals(31.23, location.getLatitude(), 0);
        assertEquals(121.47, location.getLongitude(), 0);
        assertEquals(8.5f, location.getAccuracy(), 0);
        assertEquals(1700000000000L, location.getTime());
        assertEquals("Shanghai", adapter.addressAction());
    }

    @Test
    public void externalRecorderEmitsPacketsUntilStopped() throws Exception {
        plugin.startExternalRecording(16000, 1280, 1);
        Map<?, ?> data = (Map<?, ?>) awaitEvent("onExternalRecorderData").get("data");
        assertEquals(1280, ((byte[]) data.get("bytes")).length);
        plugin.stopExternalRecording(false);
        long deadline = System.currentTimeMillis() + 5_000;
        while (plugin.externalRecorder != null && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertNull(plugin.externalRecorder);
        assertNull(plugin.recordingJob);
    }
}
