/*
 * Implements the SDK's smart-session callback interface and routes its callbacks to the
 * ExternalAudioBridge plugin, reached by casting the stored SessionCallbacks to AiSessionCallback,
 * and to shared audio state in TalreTecSdk. Location queries are answered from the plugin's cached
 * snapshot. Audio chunks are optionally played through an AudioPlayback coroutine and always
 * forwarded. Text messages update the current session when its ids change, and their type drives
 * interruption and playback preparation. Close, failure and speech start release playback or
 * focus. Many callbacks end by emitting a named event with the raw payload.
 */
package app.talretec;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import app.audio.external.AiSessionCallback;
import app.audio.external.ExternalAudioBridge;
import app.audio.external.LocationSnapshot;
import com.daltenix.eyeEar.data.Session;
import com.daltenix.eyeEar.interfaces.IAbaseSmart;
import com.daltenix.eyeEar.types.MGVADState;
import app.glass.sdk.EarbudsAudio;
import app.glass.sdk.GlassSdk;
import com.google.gson.Gson;
import java.util.Map;
import org.json.JSONObject;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class SmartAbilityAdapter implements IAbaseSmart {
    /**
     * Must be an AiSessionCallback for every method except onFailure, which only uses the base
     * notifyError. Any other subclass makes those casts throw ClassCastException.
     */
    public final SessionCallbacks $callbacks;
    /**
     * Only autoPlayAudio is read, to decide whether onAudioData starts local playback.
     */
    public final AiSessionConfig $config;

    public SmartAbilityAdapter(SessionCallbacks sessionCallbacks, AiSessionConfig aiSessionConfig) {
        this.$callbacks = sessionCallbacks;
        this.$config = aiSessionConfig;
    }

    @Override
    public String addressAction() {
        // A missing address becomes the empty string, so the SDK never receives null here.
        String address = ((AiSessionCallback) this.$callbacks).plugin.buildLocationSnapshot().address;
        if (address == null) {
            address = "";
        }
        Log.d("PrilaZaSdkPlugin", "addressAction return: " + address);
        return address;
    }

    @Override
    public Location locationAction() {
        LocationSnapshot snapshot = ((AiSessionCallback) this.$callbacks).plugin.buildLocationSnapshot();
        Number accuracy = snapshot.accuracy;
        Location location = new Location("gps");
        Double latitude = snapshot.latitude;
        Double longitude = snapshot.longitude;
        // Coordinates are set only when both latitude and longitude are cached. Otherwise the
        // Location keeps its default 0.0/0.0 and is still returned, never null. Accuracy and time
        // are added only when present.
        if (latitude != null && longitude != null) {
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            if (accuracy != null) {
                location.setAccuracy(accuracy.floatValue());
            }
            Number timestamp = snapshot.capturedAt;
            if (timestamp != null) {
                location.setTime(timestamp.longValue());
            }
            Log.d("PrilaZaSdkPlugin",
                    "locationAction return: latitude=" + latitude + ", longitude=" + longitude + ", accuracy=" + accuracy);
            return location;
        }
        Log.d("PrilaZaSdkPlugin", "locationAction return: empty location, no cached lat/lng");
        return location;
    }

    @Override
    public void onAudioData(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "bytes");
        // Local playback runs on TalreTecSdk.aiScope as a separate coroutine, so this method
        // returns without waiting for the AudioTrack write. The bridge handling and event below
        // happen for every chunk regardless of the flag.
        if (this.$config.autoPlayAudio) {
            BuildersKt.launch(TalreTecSdk.aiScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AudioPlayback(bArr, null));
        }
        ExternalAudioBridge plugin = ((AiSessionCallback) this.$callbacks).plugin;
        ExternalAudioBridge.handleAudioChunk(plugin, bArr);
        plugin.emitEvent(bArr, "onAiAudioData");
    }

    @Override
    public void onAudioDataFinished(String str) {
        ((AiSessionCallback) this.$callbacks).plugin.emitEvent(str, "onAiAudioDataFinished");
    }

    @Override
    public void onClosed(int i, String str) {
        Intrinsics.checkNotNullParameter(str, "reason");
        // Clearing the shared session here means a later onMessage finds no current session and
        // stores a new one as soon as both ids arrive.
        TalreTecSdk.session = null;
        Context context = TalreTecSdk.appContext;
        TalreTecSdk.stopAndFlushAudioTrack(TalreTecSdk.playbackTrack);
        TalreTecSdk.abandonAudioFocus();
        AiSessionCallback callback = (AiSessionCallback) this.$callbacks;
        Log.d("PrilaZaSdkPlugin", "onClosed: code=" + i + ", reason=" + str);
        ExternalAudioBridge plugin = callback.plugin;
        // The plugin side is reset to closed and disconnected, with its session dropped, before
        // onAiClosed reports the code and reason.
        plugin.stopPlayback();
        plugin.updateSessionState("closed");
        plugin.connected.set(false);
        plugin.session = null;
        plugin.emitEvent(MapsKt.mapOf(new Pair("code", i), new Pair("reason", str)), "onAiClosed");
    }

    @Override
    public void onFailure(int errorCode, String errMsg) {
        Intrinsics.checkNotNullParameter(errMsg, "reason");
        // Failure reports go through the base error callback and release audio focus. Unlike
        // onClosed, they leave the session and playback track untouched.
        this.$callbacks.notifyError(errorCode, errMsg);

        Context context = TalreTecSdk.appContext;
        TalreTecSdk.abandonAudioFocus();
    }

    @Override
    public void onIntentionAction(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "type");
        Intrinsics.checkNotNullParameter(str2, "str");
        ExternalAudioBridge plugin = ((AiSessionCallback) this.$callbacks).plugin;
        Log.d("PrilaZaSdkPlugin", "onIntentionAction: type=" + str + ", content=" + str2);
        // For visual_qa the prompt is params.prompt, else top-level prompt, else the raw content.
        // So {"params":{"prompt":"p1"},"prompt":"p2"} gives p1, {"prompt":"p2"} gives p2, and
        // non-JSON text such as hello is used as is.
        if (str.equals("visual_qa")) {
            // prompt 优先取 params 里的，其次取顶层的
            try {
                JSONObject jSONObject = new JSONObject(str2);
                JSONObject optJSONObject = jSONObject.optJSONObject("params");
                if (optJSONObject != null && optJSONObject.has("prompt")) {
                    String string = optJSONObject.getString("prompt");
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    str2 = string;
                } else if (jSONObject.has("prompt")) {
                    String string2 = jSONObject.getString("prompt");
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    str2 = string2;
                }
            } catch (Exception unused) {
            }
            // The prompt is stored on the plugin before capture begins. The earbud mode switch
            // below is wrapped, so its failure is only logged and the event is still sent.
            plugin.pendingVisualQaPrompt = str2;
            plugin.beginCapture("intention");

            try {
                GlassSdk.getInstance();
                EarbudsAudio.getInstance();
                EarbudsAudio.applyMode(6);
            } catch (Exception e) {
                Log.e("PrilaZaSdkPlugin", "sendFunctionCommand AI_RECOGNIZE error", e);
            }

            plugin.emitEvent(MapsKt.mapOf(new Pair("type", str), new Pair("prompt", str2)), "onAiIntention");
        } else if (str.equals("command")) {
            try {
                String optString = new JSONObject(str2).optString("name", "");
                Intrinsics.checkNotNull(optString);
                // Only session_exit or stop_answer reset the earbud mode. Other command names,
                // malformed JSON and any other intention type end with no action and no event.
                if (optString.length() != 0 && (optString.equals("session_exit") || optString.equals("stop_answer"))) {
                    try {
                        GlassSdk.getInstance();
                        EarbudsAudio.getInstance();
                        EarbudsAudio.resetMode(0);
                        return;
                    } catch (Exception e2) {
                        Log.e("PrilaZaSdkPlugin", "sendStopAudioCommand error", e2);
                        return;
                    }
                }
            } catch (Exception unused2) {
            }
        }
    }


    @Override
    public void onMessage(String str) {
        Map map;
        Intrinsics.checkNotNullParameter(str, "jsonText");

        Context context = TalreTecSdk.appContext;
        SessionCallbacks callbacks = this.$callbacks;
        try {
            // A Gson failure leaves map null, which skips the session check but not the type
            // handling or the onAiMessage event below.
            Object parsed = new Gson().fromJson(str, Map.class);
            boolean isMap = parsed instanceof Map;
            Object obj = parsed;
            if (!isMap) {
                obj = null;
            }
            map = (Map) obj;
        } catch (Throwable th) {
            Object failure = ResultKt.createFailure(th);
            map = (Map) (failure instanceof Result.Failure ? null : failure);
        }

        if (map != null) {
            // 会话 id 或事件 id 变化时更新当前会话并通知
            String findValueByKey = TalreTecSdk.findValueByKey(map, "session_id");
            if (findValueByKey == null) {
                findValueByKey = TalreTecSdk.findValueByKey(map, "sessionId");
            }
            String findValueByKey2 = TalreTecSdk.findValueByKey(map, "event_id");
            if (findValueByKey2 == null) {
                findValueByKey2 = TalreTecSdk.findValueByKey(map, "eventId");
            }
            if (findValueByKey != null && !StringsKt.isBlank(findValueByKey) && findValueByKey2 != null && !StringsKt.isBlank(findValueByKey2)) {
                Session current = TalreTecSdk.session;
                // A new session is stored and reported only when either id differs from the
                // current one, so repeated messages with the same ids cause no repeat
                // notifications. Session takes the event id first, while SessionRef takes the
                // session id first.
                if (!Intrinsics.areEqual(current != null ? current.session_id : null, findValueByKey) || !Intrinsics.areEqual(current != null ? current.event_id : null, findValueByKey2)) {
                    TalreTecSdk.session = new Session(findValueByKey2, findValueByKey);
                    callbacks.notifySessionChanged(new SessionRef(findValueByKey, findValueByKey2));
                }
            }
        }

        AiSessionCallback callback = (AiSessionCallback) this.$callbacks;
        Log.d("PrilaZaSdkPlugin", "onMessage: " + str);

        try {
            String optString = new JSONObject(str).optString("type", "");
            // response.created stops playback still running from the previous answer and resets
            // the earbud mode. response.text.delta resets the mode too, then prepares playback by
            // taking audio focus and routing to media; other types only fall through to the event.
            if (Intrinsics.areEqual(optString, "response.created")) {
                callback.plugin.stopPlayback(); // 以前的播放已打断
                try {
                    GlassSdk.getInstance();
                    EarbudsAudio.getInstance();
                    EarbudsAudio.resetMode(1);
                } catch (Exception e) {
                    Log.e("PrilaZaSdkPlugin", "sendStopAudioCommand error", e);
                }
            } else if (Intrinsics.areEqual(optString, "response.text.delta")) {
                try {
                    GlassSdk.getInstance();
                    EarbudsAudio.getInstance();
                    EarbudsAudio.resetMode(1);
                } catch (Exception e) {
                    Log.e("PrilaZaSdkPlugin", "sendStopAudioCommand error", e);
                }
                // 准备音频播放设备
                ExternalAudioBridge plugin = callback.plugin;
                try {
                    if (!plugin.hasReceivedAudio) {
                        // hasReceivedAudio is set once a text delta arrives and is never cleared
                        // in this class.
                        plugin.hasReceivedAudio = true;
                    }
                    plugin.requestAudioFocus();
                    plugin.ensureMediaRoute();
                    Log.d("PrilaZaSdkPlugin", "Prepared audio playback");
                } catch (Exception e) {
                    Log.e("PrilaZaSdkPlugin", "Prepare audio playback error", e);
                }
            }
        } catch (Exception unused) {
        }
        // The raw text is emitted on every call, even when it isn't valid JSON.
        callback.plugin.emitEvent(str, "onAiMessage");
    }

    @Override
    public void onMessageFinished(String str) {
        ((AiSessionCallback) this.$callbacks).plugin.emitEvent(str, "onAiMessageFinished");
    }

    @Override
    public void onVADCompleted() {
        ((AiSessionCallback) this.$callbacks).plugin.emitEvent(Boolean.TRUE, "onAiVadCompleted");
    }

    @Override
    public void onVADStateChanged(MGVADState mGVADState, long j) {
        Intrinsics.checkNotNullParameter(mGVADState, "state");

        // Only speech start is acted on. The shared track is stopped and flushed and focus
        // released, then the plugin's own playback is stopped, so answer audio halts when speech
        // begins.
        if (mGVADState.equals(MGVADState.MGVADStateSpeechStart.INSTANCE)) {
            Context context = TalreTecSdk.appContext;
            TalreTecSdk.stopAndFlushAudioTrack(TalreTecSdk.playbackTrack);
            TalreTecSdk.abandonAudioFocus();
        }

        AiSessionCallback callback = (AiSessionCallback) this.$callbacks;
        if (mGVADState.equals(MGVADState.MGVADStateSpeechStart.INSTANCE)) {
            callback.plugin.stopPlayback();
        }
    }
}
