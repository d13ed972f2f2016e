/*
 * Static fields keep one controller, event channel, method channel and native audio object shared
 * by every caller; teardown resets them all to null together.
 */
package app.core;

import app.speech.NativeHostAudio;
import app.speech.VoiceTranslateController2;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/**
 * What VoiceTranslatePlugin builds in setupChannels, held until teardown.
 */
public final class PluginState {
    public static VoiceTranslateController2 controller;
    public static EventChannel channel;
    public static MethodChannel saver;
    public static NativeHostAudio nativeAudio;

    private PluginState() {
    }

    /** Unregisters both channel handlers, stops the controller and forgets everything. */
    public static void teardown() {
        // Each field is null-checked so teardown can run before setup or twice; a repeat call
        // finds everything null and does nothing.
        if (saver != null) {
            saver.setMethodCallHandler(null);
        }
        if (channel != null) {
            channel.setStreamHandler(null);
        }
        if (controller != null) {
            controller.stop();
        }
        // Clearing happens only after stop returns.
        controller = null;
        channel = null;
        saver = null;
        nativeAudio = null;
    }
}
