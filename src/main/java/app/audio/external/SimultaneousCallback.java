/*
 * Serves as the bridge's event-channel stream handler and as the receiver for SDK init and
 * simultaneous-mode callbacks. Attaching a listener stores its sink on the bridge and replays any
 * stored session as onAiSessionReady, and cancelling clears the sink. The other callbacks log and
 * forward their arguments as events, with onError stopping playback first.
 */
package app.audio.external;

import app.talretec.SessionRef;

import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SimultaneousCallback implements EventChannel.StreamHandler {
    public final ExternalAudioBridge plugin;

    public SimultaneousCallback(ExternalAudioBridge sdkPlugin) {
        this.plugin = sdkPlugin;
    }

    public void onInitSuccess(int regionCode) {
        Log.d("PrilaZaSdkPlugin", "initialize success: regionCode=" + regionCode);
        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("regionCode", Integer.valueOf(regionCode))), "onInitSuccess");
    }

    public void onError(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.e("PrilaZaSdkPlugin", "simultaneous onError: " + message);
        // stopPlayback runs before the event is emitted, the same order used by the AI failure
        // callback.
        this.plugin.stopPlayback();
        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("message", message)), "onSimultaneousError");
    }

    public void onStateChanged(boolean isRunning, boolean isPaused) {
        Log.d("PrilaZaSdkPlugin", "simultaneous onStateChanged: running=" + isRunning + ", paused=" + isPaused);
        this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("isRunning", Boolean.valueOf(isRunning)), new Pair<>("isPaused", Boolean.valueOf(isPaused))), "onSimultaneousStateChanged");
    }

    @Override
    public void onCancel(Object arguments) {
        // Only the sink is cleared; the stored session stays, so the next onListen replays it.
        this.plugin.eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.plugin.eventSink = events;
        SessionRef sess = this.plugin.session;
        // Replay the current session to a newly attached listener
        if (sess != null) {
            this.plugin.emitEvent(MapsKt.mapOf(new Pair<>("sessionId", sess.sessionId), new Pair<>("eventId", sess.eventId)), "onAiSessionReady");
        }
    }
}
