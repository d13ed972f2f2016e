/*
 * Checks how IntentRecognizer.parseIntent turns a function name and its arguments JSON into an
 * AlarmIntent. One test traces a create call's fields into metadata; the other checks which
 * payload accessor each function fills, and that an unrecognised function gives UNKNOWN with no
 * data.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ai.obdanix.live.FunctionCallEvent;
import app.intent.AlarmIntent;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * How a multimodal function call becomes an AlarmIntent. The session hands the function name on as
 * the event id and its arguments JSON as the event name (MultimodalChatSession.handleFunctionCall).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IntentMappingTest {
    /**
     * Fixes the event's other fields, so only the function name and arguments vary between cases.
     */
    private static AlarmIntent parse(String function, String arguments) {
        return IntentRecognizer.parseIntent(new FunctionCallEvent(function, arguments, "function_call", "", 0L));
    }

    @Test
    public void createAlarmCarriesItsTimeLabelAndDays() {
        // The padded label and blank day are deliberate: the asserts expect "wake" trimmed and the
        // blank entry dropped, leaving mon and fri.
        AlarmIntent intent = parse("create_alarm",
                "{\"trigger_at\":\"07:30\",\"label\":\" wake \",\"repeat\":\"weekly\",\"repeat_days\":[\"mon\",\" \",\"fri\"]}");
        assertEquals(AlarmIntent.AlarmAction.CREATE_ALARM, intent.getAction());
        assertEquals("07:30", intent.asMetadata().getTitle());
        assertEquals("wake", intent.asMetadata().getSubtitle());
        assertEquals(Arrays.asList("mon", "fri"), intent.asMetadata().getTags());
    }

    @Test
    public void eachAlarmFunctionGetsItsOwnPayloadAndUnknownOnesNone() {
        assertNotNull(parse("dismiss_alarm", "{\"alarm_id\":\"a1\"}").asRegionInfo());
        assertNotNull(parse("delete_alarm", "{\"scope\":\"all\"}").asLocaleInfo());
        // Arguments that are not JSON still yield a non-null snooze payload.
        assertNotNull(parse("snooze_alarm", "not json").asIntentPayload());
        assertNotNull(parse("take_photo", "{\"camera\":\"front\"}").asCallbackEvent());
        AlarmIntent unknown = parse("play_music", "{}");
        assertEquals(AlarmIntent.AlarmAction.UNKNOWN, unknown.getAction());
        assertNull(unknown.getData());
    }
}
