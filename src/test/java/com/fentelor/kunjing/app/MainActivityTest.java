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
}
