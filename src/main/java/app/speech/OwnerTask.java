/*
 * Deferred tasks for two unrelated events, chosen by `kind`. Kind 0 applies a voice name to the
 * live multimodal chat session and acknowledges the call. Any other kind handles a host audio
 * output that has finished draining, clears its bookkeeping and tells Flutter playback completed.
 */
package app.speech;

import android.util.Log;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import ai.obdanix.live.RealtimeSession;
import app.host.HostAudioBridge;
import app.host.HostOutputChannel;
import app.voice.StreamRef;

import java.util.LinkedHashSet;

public final class OwnerTask implements Function0 {

  public final int kind;
  public final Object owner;
  public final Object item;
  public final Object session;

  public OwnerTask(Object ownerSession, Object text, Object callback, int kind) {
    this.kind = kind;
    this.owner = ownerSession;
    this.item = text;
    this.session = callback;
  }

  @Override
  public Object invoke() {
    switch (kind) {
      case 0: {
        VoiceTranslateController2 controller = (VoiceTranslateController2) owner;
        String text = (String) item;
        MethodChannel.Result callback = (MethodChannel.Result) session;
        MultimodalChatSession translator = controller.translator;
        // A null session means no success is sent from here. `requireSession` is handed the
        // callback for that case.
        RealtimeSession session = translator.requireSession(callback);
        if (session != null) {
          session.setVoice(text);
          callback.success(null);
        }
        return Unit.INSTANCE;
      }
      default: {
    HostAudioBridge registry = (HostAudioBridge) owner;
    StreamRef ref = (StreamRef) item;
    Ref.ObjectRef sessionRef = (Ref.ObjectRef) session;
    // The stream entry is removed only while it still maps to this exact output channel, so a
    // completion from an older channel for a reused stream id does nothing.
    if (registry.outputs.remove(ref.streamId, (HostOutputChannel) sessionRef.element)) {
      NativeHostAudio host = registry.listener;
      if (host != null) {
        String streamId = ref.streamId;
        boolean wasActive;
        // `finishing` is read and changed only under `host.lock`, so the membership check and the
        // removal happen as one step.
        synchronized (host.lock) {
          wasActive = ((LinkedHashSet) host.finishing).remove(streamId);
        }
        if (!wasActive) {
          Log.w("NativeHostAudio", "ignore unexpected host output completion stream=".concat(streamId));
        } else {
          EventDispatcher state = (EventDispatcher) host.owner;
          // The event channel is the stream id's prefix before the first colon, so
          // "tts:7:cached-output" posts on "tts". An id with no colon is used whole.
          String channel = StringsKt.substringBefore(streamId, ':', streamId);
          Pair typeEntry = new Pair("type", "player");
          Pair stateEntry = new Pair("state", "completed");
          Pair reasonEntry = new Pair("reason", "drained");
          Pair routeEntry = new Pair("route", "host");
          Pair streamEntry = new Pair("streamId", streamId);
          Pair timestampEntry = new Pair("timestampMs", System.currentTimeMillis());
          state.postEvent(MapsKt.mapOf(typeEntry, stateEntry, reasonEntry, routeEntry, streamEntry, timestampEntry), channel, "audioPlayer");
        }
      }
    }
    return Unit.INSTANCE;
  }
    }
  }
}
