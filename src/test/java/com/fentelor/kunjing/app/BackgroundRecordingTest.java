/*
 * Starts and stops BackgroundRecordingService through the background_recording channel and checks
 * how the service reacts. startedService calls a channel method, requires a null reply and returns
 * the service intent the application was asked to start. Robolectric does not run that intent, so
 * the tests build the service with it and deliver startCommand themselves.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRecordingTest extends ChannelTestBase {
    static final String CHANNEL = "com.fentelor.kunjing.app/background_recording";

    Application app;

    @Before
    public void register() {
        app = activity.getApplication();
    }

    Intent startedService(String method) {
        // The channel reply must be null, and the next started service must be
        // BackgroundRecordingService.
        assertNull(call(CHANNEL, method, null).value);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundRecordingService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startsInForegroundAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent start = startedService("startRecording");
        assertEquals("START_RECORDING", start.getAction());
        ServiceController<BackgroundRecordingService> service =
                Robolectric.buildService(BackgroundRecordingService.class, start).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        // Once started with microphone permission, the service must be in the foreground with
        // notification id 1001.
        assertEquals(1001, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());

        Intent stop = startedService("stopRecording");
        assertEquals("STOP_RECORDING", stop.getAction());
        // The stop intent goes to the same instance as start id 2 and must make it stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void withoutMicrophonePermissionStopsBeforeForeground() {
        // With RECORD_AUDIO denied, the start must stop the service without any foreground
        // notification.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<BackgroundRecordingService> service = Robolectric.buildService(
                BackgroundRecordingService.class, startedService("startRecording")).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        assertNull(shadow.getLastForegroundNotification());
        assertTrue(shadow.isStoppedBySelf());
    }
}
