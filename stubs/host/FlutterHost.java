// Host example: stands in for the Flutter (Dart) side of the app and for the phone it runs on. Under
// Robolectric it starts MainActivity, reads lines "CHANNEL METHOD {json arguments}" from standard
// input, sends each as a method call over the engine's messenger with the standard codec, and prints
// every reply, error and event. An event channel streams after "CHANNEL_events listen". A string
// "base64:..." is sent as bytes. The phone has granted the manifest's permissions, has Bluetooth on
// and a store app; the lines "speak FILE.wav", "transport off|on" and "pair ADDRESS NAME" make the
// listening microphones hear a 16 kHz mono WAV file, take the host's audio transport out or put it
// back, and pair a Bluetooth device. The main looper's clock runs with real time; the app was
// installed from the store app, and the services it starts run.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.fentelor.kunjing.app.MainActivity;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlutterHost {
    private static final String END = "\u0000end";
    private final HostAudioStandIn hostAudio = new HostAudioStandIn();
    private final PhoneMicrophone phoneMicrophone = new PhoneMicrophone();
    private long clock = System.nanoTime();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(FlutterHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The host hands its audio transport in before the language module starts.
        app.voice.HostBridgeRegistry.install(hostAudio);
        // The servers the code calls: the SDK's host (cloud services, licence refused) and the backend.
        cloud.CloudServiceStandIn.shared();
        backend.BackendServer.shared();
        // The phone: the manifest's permissions granted, Bluetooth on, a store app, its microphone.
        Application application = RuntimeEnvironment.getApplication();
        PackageManager packages = application.getPackageManager();
        shadowOf(application).grantPermissions(packages.getPackageInfo(application.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        installStore(packages, "com.tencent.android.qqdownloader");
        // The app was installed from that store.
        shadowOf(packages).setInstallSourceInfo(application.getPackageName(),
                "com.tencent.android.qqdownloader", "com.tencent.android.qqdownloader");
        ShadowAudioRecord.setSource(phoneMicrophone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor messenger = activity.getFlutterEngine().getDartExecutor();
        StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
        messenger.setDartMessageListener((channel, message, reply) ->
                System.out.println("event " + channel + " " + describe(codec, message)));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // End of input.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println("ready");
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            tick();
            if (line == null || line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            String[] parts = line.trim().split("\\s+", 3);
            if (phoneLine(parts)) {
                continue;
            }
            if (parts.length < 2) {
                System.out.println("usage: CHANNEL METHOD {json arguments}");
                continue;
            }
            Object arguments = parts.length == 3 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            AtomicBoolean answered = new AtomicBoolean();
            messenger.handleMessageFromDart(parts[0], codec.encodeMethodCall(new MethodCall(parts[1], arguments)),
                    reply -> {
                        System.out.println("reply " + parts[1] + " " + describe(codec, reply));
                        answered.set(true);
                    });
            long deadline = System.currentTimeMillis() + 30_000;
            while (!answered.get() && System.currentTimeMillis() < deadline) {
                tick();
                Thread.sleep(5);
            }
            if (!answered.get()) {
                System.out.println("reply " + parts[1] + " (none within 30 s)");
            }
        }
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moved on by the time that really passed. */
    private void tick() {
        // The looper takes whole milliseconds: the rest of the time that passed counts next time.
        long elapsedMillis = (System.nanoTime() - clock) / 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMillis));
        clock += elapsedMillis * 1_000_000;
        runServices();
    }

    /**
     * Runs the services the app starts, as Android does: created once, each intent handed to
     * onStartCommand, destroyed when it stops itself. A foreground notification is printed as it shows.
     */
    private void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    System.out.println("no service " + name);
                    continue;
                }
                services.put(name, service);
            }
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            service.withIntent(intent).startCommand(0, ++startId);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            if (notification != null && notification != shown) {
                System.out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
                System.out.println("service " + service.get().getClass().getSimpleName() + " stopped");
            }
            return stopped;
        });
    }

    /** The phone's own console lines: speak, transport, pair. False for a method call. */
    private boolean phoneLine(String[] parts) throws Exception {
        if (parts[0].equals("speak") && parts.length == 2) {
            try {
                speak(Files.readAllBytes(Paths.get(parts[1])));
            } catch (java.io.IOException e) {
                System.out.println("speak: cannot read " + parts[1]);
            }
        } else if (parts[0].equals("transport") && parts.length == 2 && parts[1].matches("on|off")) {
            if (parts[1].equals("on")) {
                app.voice.HostBridgeRegistry.install(hostAudio);
            } else {
                app.voice.HostBridgeRegistry.uninstall();
            }
            System.out.println("host audio transport " + (parts[1].equals("on") ? "in" : "out"));
        } else if (parts[0].equals("pair") && parts.length == 3) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
            shadowOf(device).setName(parts[2]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            System.out.println("paired " + parts[1] + " " + parts[2]);
        } else {
            return false;
        }
        return true;
    }

    /** The microphones that listen now hear a 16 kHz mono 16-bit WAV file. */
    private void speak(byte[] wav) throws Exception {
        ByteBuffer file = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        byte[] pcm = null;
        for (int at = 12; at + 8 <= wav.length; at += 8 + file.getInt(at + 4) + (file.getInt(at + 4) & 1)) {
            String chunk = new String(wav, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            if (chunk.equals("fmt ") && (file.getShort(at + 10) != 1 || file.getInt(at + 12) != 16000
                    || file.getShort(at + 22) != 16)) {
                break;
            } else if (chunk.equals("data")) {
                pcm = Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + file.getInt(at + 4)));
            }
        }
        if (pcm == null) {
            System.out.println("speak: not a 16 kHz mono 16-bit WAV file");
            return;
        }
        // Opus frames of 20 ms, as the host's and the glasses' microphones send them.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(16000);
        encoder.setUseVBR(false);
        List<byte[]> frames = new ArrayList<>();
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 0; at + 640 <= pcm.length; at += 640) {
            short[] frame = new short[320];
            samples.position(at);
            samples.asShortBuffer().get(frame);
            byte[] packet = new byte[1275];
            frames.add(Arrays.copyOf(packet, encoder.encode(frame, 0, 320, packet, 0, packet.length)));
        }
        List<String> heard = new ArrayList<>();
        if (hostAudio.listening()) {
            hostAudio.speak(frames);
            heard.add("host");
        }
        boolean glasses = !frames.isEmpty();
        for (byte[] packet : frames) {
            // The glasses wrap each packet in an RCSP envelope: FE DC BA 80 01 00 CA <n> 04 ... EF.
            byte[] framed = new byte[packet.length + 10];
            System.arraycopy(new byte[] {-2, -36, -70, -128, 1, 0, -54, (byte) (packet.length + 1), 4}, 0, framed, 0, 9);
            System.arraycopy(packet, 0, framed, 9, packet.length);
            framed[framed.length - 1] = -17;
            glasses = RCSPController.getInstance().feedAudio(framed) && glasses;
        }
        if (glasses) {
            heard.add("glasses");
        }
        if (phoneMicrophone.listening()) {
            phoneMicrophone.speak(pcm);
            heard.add("phone");
        }
        System.out.println("spoken " + pcm.length / 32 + " ms to " + (heard.isEmpty() ? "no microphone" : String.join(", ", heard)));
    }

    /** A store app whose activity opens market:// links. */
    private static void installStore(PackageManager packages, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(packages).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Details");
        shadowOf(packages).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(packages).addIntentFilterForActivity(component, filter);
    }

    /** The phone's microphone: what it is told to hear, else silence, at the pace of real time. */
    private static final class PhoneMicrophone implements ShadowAudioRecord.AudioRecordSource {
        private byte[] speech = new byte[0];
        private int position;
        private volatile long lastRead;

        boolean listening() {
            return System.currentTimeMillis() - lastRead < 500;
        }

        synchronized void speak(byte[] pcm) {
            byte[] rest = Arrays.copyOfRange(speech, position, speech.length + pcm.length);
            System.arraycopy(pcm, 0, rest, speech.length - position, pcm.length);
            speech = rest;
            position = 0;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            lastRead = System.currentTimeMillis();
            try {
                // 16 kHz, 16-bit mono: 32 bytes a millisecond.
                Thread.sleep(sizeInBytes / 32);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                int spoken = Math.min(sizeInBytes, speech.length - position);
                System.arraycopy(speech, position, audioData, offsetInBytes, spoken);
                Arrays.fill(audioData, offsetInBytes + spoken, offsetInBytes + sizeInBytes, (byte) 0);
                position += spoken;
            }
            return sizeInBytes;
        }
    }

    static String describe(StandardMethodCodec codec, ByteBuffer envelope) {
        if (envelope == null) {
            return "notImplemented";
        }
        try {
            return "success " + toJson(codec.decodeEnvelope(envelope));
        } catch (FlutterException e) {
            return "error " + e.code + " " + e.getMessage() + " " + toJson(e.details);
        }
    }

    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("base64:")) {
            return Base64.getDecoder().decode(((String) value).substring(7));
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        } else if (value instanceof Map) {
            Map<String, Object> object = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return new JSONObject(object);
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }
}
