// Host example: stands in for the Flutter (Dart) side of the app. Under Robolectric it starts
// MainActivity, reads lines "CHANNEL METHOD {json arguments}" from standard input, sends each as a
// method call over the engine's messenger with the standard codec, and prints every reply, error and
// event. An event channel streams after "CHANNEL_events listen".
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.fentelor.kunjing.app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FlutterHost {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(FlutterHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The host hands its audio transport in before the language module starts.
        app.voice.HostBridgeRegistry.install(new HostAudioStandIn());
        // The servers the code calls: the SDK's host (cloud services, licence refused) and the backend.
        cloud.CloudServiceStandIn.shared();
        backend.BackendServer.shared();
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
            shadowOf(Looper.getMainLooper()).idle();
            if (line == null || line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            String[] parts = line.trim().split("\\s+", 3);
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
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            if (!answered.get()) {
                System.out.println("reply " + parts[1] + " (none within 30 s)");
            }
        }
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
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
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        return JSONObject.wrap(value);
    }
}
