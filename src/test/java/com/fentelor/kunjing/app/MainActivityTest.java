package com.fentelor.kunjing.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ChannelTestBase {
    @Test
    public void startsAndAnswersUnknownChannelsWithNotImplemented() {
        assertNotNull(activity.getFlutterEngine());
        assertTrue(call("no/such_channel", "anything", null).notImplemented);
    }

    @Test
    public void everyRegisteredChannelAnswersAnUnknownMethodWithNotImplemented() {
        for (String channel : new String[] {"com.fentelor.kunjing.app/glass_sdk", "com.fentelor.kunjing.app/little_fan_sdk",
                "com.obdanix.language_learning_module/obtune_sdk", "com.fentelor.kunjing.app/gallery_saver",
                "com.fentelor.sdk/bluetrum_spp", "com.fentelor.kunjing.app/app_update",
                "com.fentelor.kunjing.app/background_recording"}) {
            assertTrue(channel, call(channel, "noSuchMethod", null).notImplemented);
        }
    }
}
