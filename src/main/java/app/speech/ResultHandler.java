/*
 * Callbacks receiving one value from an asynchronous step, with `kind` choosing the action. They
 * cover fetching custom content once an SDK is ready, completing a pending Flutter call once,
 * reporting a failed speaker drain, and handling a failed device SDK initialization. The three
 * stored fields mean different things per kind and are cast accordingly.
 */
package app.speech;

import app.talretec.TalreTecSdk;
import app.talretec.SdkInitConfig;
import android.content.Context;
import android.util.Log;
import com.daltenix.eyeEar.types.FunctionType;
import app.dispatch.DispatchHandler;
import app.endpoint.ObtuneSdk;
import app.audio.external.SimultaneousCallback;
import app.glass.GlassSdkPlugin;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import app.host.HostAudioBridge;
import app.host.HostOutputChannel;
import app.voice.StreamRef;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ResultHandler implements Function1 {

  public final int kind;
  public final Object value;
  public final Object holder;
  public final Object sink;

  public ResultHandler(Object value, Object holder, Object sink, int kind) {
    this.kind = kind;
    this.value = value;
    this.holder = holder;
    this.sink = sink;
  }

  @Override
  public Object invoke(Object input) {
    switch (kind) {
      case 0: {
        String fileName = (String) value;
        VoiceTranslateController2 controller = (VoiceTranslateController2) holder;
        MethodChannel.Result callback = (MethodChannel.Result) sink;
        ObtuneSdk sdk = (ObtuneSdk) input;
        // The fetched content and any error are delivered through the dispatch handler, not here.
        sdk.fetchCustomContentAsync(fileName, new DispatchHandler(controller, callback, 6));
        return Unit.INSTANCE;
      }
      case 1: {
    AtomicBoolean done = (AtomicBoolean) value;
    GlassSdkPlugin plugin = (GlassSdkPlugin) holder;
    MethodChannel.Result result = (MethodChannel.Result) sink;
    String message = (String) input;
    // The shared `AtomicBoolean` is handed to `completeOnce` so that repeated messages finish the
    // pending result at most once.
    GlassSdkPlugin.completeOnce(done, plugin, result, message, null);
    return Unit.INSTANCE;
      }
      case 2: {
    HostAudioBridge registry = (HostAudioBridge) value;
    StreamRef ref = (StreamRef) holder;
    Ref.ObjectRef session = (Ref.ObjectRef) sink;
    String message = (String) input;
    // As with drain completion, the error is reported only when the stream still maps to this
    // channel, so a stale channel cannot report on a newer stream.
    if (registry.outputs.remove(ref.streamId, (HostOutputChannel) session.element)) {
      NativeHostAudio host = registry.listener;
      if (host != null) {
        host.reportError(ref.streamId, "speaker_drain_failed", message);
      }
    }
    return Unit.INSTANCE;
  }
      default: {
    Context context = (Context) value;
    SdkInitConfig config = (SdkInitConfig) holder;
    SimultaneousCallback callback = (SimultaneousCallback) sink;
    String error = (String) input;
    // Clears the initialized flag first, so later calls see the SDK as uninitialized.
    TalreTecSdk.initialized = false;
    String packageName = context.getPackageName();
    String macAddress = config.macAddress;
    String channel = config.channel;
    String type = FunctionType.AI_EYE.INSTANCE.getType();
    StringBuilder sb = new StringBuilder("initialize failed: error=");
    sb.append(error);
    sb.append(", package=");
    sb.append(packageName);
    sb.append(", mac=");
    sb.append(macAddress);
    sb.append(", channel=");
    sb.append(channel);
    sb.append(", type=");
    sb.append(type);
    Log.e("PrilaZaSdk", sb.toString());
    Log.e("PrilaZaSdkPlugin", "initialize error: ".concat(error));
    // Flutter receives only the error text under "onInitError". The package, address, channel and
    // type go to the log alone.
    callback.plugin.emitEvent(MapsKt.mapOf(new Pair("message", error)), "onInitError");
    return Unit.INSTANCE;
  }
    }
  }
}
