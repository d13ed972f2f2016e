/*
 * Relays session callbacks from the speech SDK to the bridge. When a session arrives, it clears
 * the bridge's sessionCreating flag, stores the session, calls startSpeech2 and then emits
 * onAiSessionReady with the session and event ids. On failure it stops playback, clears stop
 * protection with the reason "failure", clears the same flag and emits onAiFailure with the code
 * and reason.
 */
package app.audio.external;

import app.talretec.TalreTecSdk;
import app.talretec.SessionCallbacks;
import app.talretec.SessionRef;

import android.content.Context;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AiSessionCallback extends SessionCallbacks {
    public final ExternalAudioBridge plugin;

    public AiSessionCallback(ExternalAudioBridge sdkPlugin) {
        this.plugin = sdkPlugin;
    }

    @Override
    public void notifySessionChanged(SessionRef session) {
        String sessionId = session.sessionId;
        String eventId = session.eventId;
        Log.d("PrilaZaSdkPlugin", "onSessionReady: sessionId=" + sessionId + ", eventId=" + eventId);
        // The session is stored before the event is emitted, so onListen can replay it
        // to a sink that attaches later.
        this.plugin.sessionCreating.set(false);
        this.plugin.session = session;
        Context context = TalreTecSdk.appContext;
        TalreTecSdk.startSpeech2();
        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("sessionId", sessionId), new Pair<>("eventId", eventId)), "onAiSessionReady");
    }

    @Override
    public void notifyError(int code, String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        Log.e("PrilaZaSdkPlugin", "onFailure: code=" + code + ", reason=" + reason);
        this.plugin.stopPlayback();
        this.plugin.clearStopProtection("failure");
        // Both callbacks reset sessionCreating, so either a success or a failure ends a pending
        // creation.
        this.plugin.sessionCreating.set(false);
        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("code", Integer.valueOf(code)), new Pair<>("reason", reason)), "onAiFailure");
    }
}
