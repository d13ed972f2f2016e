/*
 * Checks the channel wiring MainActivity sets up when it starts. Every channel in CALLS must
 * answer its listed method and reply not-implemented to an unknown one, and an unknown channel
 * must get no handler. The four app channels at indexes 1 to 4 must go silent while the engine's
 * plugins are detached from the activity and answer again once reattached.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ChannelTestBase {
    /** Each channel the start registers, with a call its handler answers. */
    private static final String[][] CALLS = {
        {"com.obdanix.language_learning_module/obtune_sdk", "isInitialized"},
        {"com.fentelor.kunjing.app/glass_sdk", "getCurrentState"},
        {"com.fentelor.kunjing.app/little_fan_sdk", "getCurrentAiSession"},
        {"com.fentelor.kunjing.app/gallery_saver", "getAndroidSdkInt"},
        {"com.fentelor.kunjing.app/app_update", "getManufacturer"},
        {"com.fentelor.sdk/bluetrum_spp", "getBondedAudioDevices"},
        {"com.fentelor.kunjing.app/background_recording", "stopRecording"},
    };

    @Test
    public void startRegistersEveryChannel() {
        for (String[] c : CALLS) {
            // Each channel is called twice: the listed method must be handled, and the unknown one
            // must fall through to notImplemented.
            assertFalse(c[0], call(c[0], c[1], null).notImplemented);
            assertTrue(c[0], call(c[0], "noSuchMethod", null).notImplemented);
        }
        // Index 0 is the obtune channel and index 3 is gallery_saver; both are checked for their
        // actual values, not just for being handled.
        assertEquals(false, call(CALLS[0][0], "isInitialized", null).value);
        assertEquals(35, call(CALLS[3][0], "getAndroidSdkInt", null).value);
        assertTrue(call("no/such_channel", "anything", null).notImplemented);
    }

    @Test
    public void appChannelsAnswerOnlyWhileAnActivityIsAttached() {
        io.flutter.embedding.engine.FlutterEngine.Plugins plugins = activity.getFlutterEngine().getPlugins();
        // While detached, the app channels answer like unregistered ones until attachToActivity
        // runs; only indexes 1 to 4 are checked.
        plugins.detachFromActivity();
        for (int i = 1; i <= 4; i++) {
            assertTrue(CALLS[i][0], call(CALLS[i][0], CALLS[i][1], null).notImplemented);
        }
        plugins.attachToActivity(activity);
        for (int i = 1; i <= 4; i++) {
            assertFalse(CALLS[i][0], call(CALLS[i][0], CALLS[i][1], null).notImplemented);
        }
    }

}
