/*
 * Drives BluetoothSppPlugin through its method channel and event channel on Robolectric's
 * Bluetooth shadows. setUpDevice grants BLUETOOTH_CONNECT, enables the adapter, bonds one device
 * named Earbuds, takes the plugin from the SdkFlutterPlugin on the activity's engine and listens
 * on the event channel. Tests call channel methods, feed and read the socket through its shadow
 * streams, and wait in awaitEvent for named events. plugin.socket and plugin.connected are read
 * directly to check the plugin's state.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import android.os.Looper;
import app.spp.BluetoothSppPlugin;
import io.flutter.plugin.common.FlutterException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import prilaza.sdk.action.SdkFlutterPlugin;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSppTest extends ChannelTestBase {
    static final String CHANNEL = "com.fentelor.sdk/bluetrum_spp";
    static final String EVENTS = "com.fentelor.sdk/bluetrum_spp_events";
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The standard Serial Port Profile UUID.
     */
    static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    BluetoothSppPlugin plugin;
    BluetoothDevice device;

    @Before
    public void setUpDevice() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Earbuds");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        // The plugin SdkFlutterPlugin registered at the start.
        plugin = ((SdkFlutterPlugin) activity.getFlutterEngine().getPlugins().get(SdkFlutterPlugin.class)).getBluetrumHandler();
        // Subscribes to the event stream before any test call, so awaitEvent can find the events.
        call(EVENTS, "listen", null);
    }

    /** Runs the main looper until an event with this name has arrived, and returns it. */
    Map<?, ?> awaitEvent(String name) {
        // Every round scans all events recorded so far, so an event that arrived earlier in the
        // test also matches; after 10 seconds it throws.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (EVENTS.equals(event[0]) && event[1] instanceof Map && name.equals(((Map<?, ?>) event[1]).get("event"))) {
                    return (Map<?, ?>) event[1];
                }
            }
            Thread.yield();
        }
        throw new AssertionError("no " + name + " event");
    }

    /** A profile proxy with these devices connected. */
    static BluetoothProfile connectedProfile(BluetoothDevice... devices) {
        // Only getConnectedDevices lists the given devices, and every device reports
        // STATE_CONNECTED.
        return new BluetoothProfile() {
            @Override
            public List<BluetoothDevice> getConnectedDevices() {
                return List.of(devices);
            }

            @Override
            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                return new ArrayList<>();
            }

            @Override
            public int getConnectionState(BluetoothDevice device) {
                return BluetoothProfile.STATE_CONNECTED;
            }

            public BluetoothAdapter getAdapter() {
                return BluetoothAdapter.getDefaultAdapter();
            }

            public void onServiceConnected(android.os.IBinder service) {
            }

            public void onServiceDisconnected() {
            }
        };
    }

    @Test
    public void listsBondedAndConnectedAudioDevices() {
        List<?> bonded = (List<?>) call(CHANNEL, "getBondedAudioDevices", null).value;
        Map<?, ?> only = (Map<?, ?>) bonded.get(0);
        assertEquals(ADDRESS, only.get("address"));
        assertEquals("Earbuds", only.get("name"));
        // The bonded earbuds are listed but not connected, since no profile reports them yet.
        assertEquals(false, only.get("isConnected"));

        // A headset connected on A2DP comes first, marked connected; the bonded earbuds follow.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, connectedProfile(headset));
        List<?> candidates = (List<?>) call(CHANNEL, "getClassicDeviceCandidates", null).value;
        assertEquals("AA:BB:CC:DD:EE:FF", ((Map<?, ?>) candidates.get(0)).get("address"));
        assertEquals(true, ((Map<?, ?>) candidates.get(0)).get("isConnected"));
        assertEquals(ADDRESS, ((Map<?, ?>) candidates.get(1)).get("address"));
    }

    @Test
    public void classicAudioConnectGoesToTheVendorManager() {
        // The reply is true and the device must then show as connected by profile on
        // RCSPController's manager.
        assertEquals(true, call(CHANNEL, "connectClassicAudio", Map.of("address", ADDRESS)).value);
        assertTrue(RCSPController.getInstance().getBluetoothManager().isConnectedByProfile(device));
    }

    @Test
    public void connectsReadsWritesAndDisconnects() throws Exception {
        assertEquals(true, call(CHANNEL, "connect", Map.of("address", ADDRESS, "uuid", SPP_UUID)).value);
        awaitEvent("connected");

        // Bytes fed into the socket's input must come back unchanged in a data event.
        shadowOf(plugin.socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) awaitEvent("data").get("data"));

        // Written bytes reach the socket's output and are read back one at a time from the sink.
        assertEquals(true, call(CHANNEL, "write", Map.of("data", new byte[] {9, 8})).value);
        InputStream sent = shadowOf(plugin.socket).getOutputStreamSink();
        assertEquals(9, sent.read());
        assertEquals(8, sent.read());

        call(CHANNEL, "disconnect", null);
        // disconnect clears the plugin's connected flag.
        assertEquals(false, plugin.connected.get());
    }

    @Test
    public void errorReplies() {
        assertEquals("invalid_address", ((FlutterException) call(CHANNEL, "connect",
                Map.of("address", "not-an-address", "uuid", SPP_UUID)).error).code);
        assertEquals("invalid_uuid", ((FlutterException) call(CHANNEL, "connect",
                Map.of("address", ADDRESS, "uuid", "nope")).error).code);
        assertEquals("not_connected", ((FlutterException) call(CHANNEL, "write",
                Map.of("data", new byte[] {1})).error).code);
        // An empty write answers false instead of the not_connected error a one-byte write gets.
        assertEquals(false, call(CHANNEL, "write", Map.of("data", new byte[0])).value);
    }

    @Test
    public void aLostConnectionReportsDisconnected() throws Exception {
        call(CHANNEL, "connect", Map.of("address", ADDRESS, "uuid", SPP_UUID));
        awaitEvent("connected");
        // Closing the input feeder ends the stream, which must produce a disconnected event and
        // clear connected.
        shadowOf(plugin.socket).getInputStreamFeeder().close();
        awaitEvent("disconnected");
        assertTrue(!plugin.connected.get());
    }

    @Test
    public void anUnbondedDeviceThatRefusesPairingReportsAnError() {
        String unknown = "66:55:44:33:22:11";
        // connect answers true even for an unbonded device; the pairing failure arrives afterwards
        // as an error event, followed by disconnected.
        assertEquals(true, call(CHANNEL, "connect", Map.of("address", unknown, "uuid", SPP_UUID, "bondTimeoutMs", 1000)).value);
        assertEquals("Bluetooth pairing was rejected or timed out", awaitEvent("error").get("message"));
        awaitEvent("disconnected");
    }
}
