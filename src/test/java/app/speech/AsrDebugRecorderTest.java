/*
 * Exercises AsrDebugRecorder's capture of a recognition round, from configure and startRecord
 * through appendAudio and result bookkeeping to finishRecord. Each test then checks the files and
 * fields that finishing leaves. The tests reach into the recorder's records and currentRecord and
 * cast them to DebugRound to find the written audio file and the round's status. One test uses a
 * recorder configured to aggregate, where a round outlives a recording stop. Another turns capture
 * off and checks that nothing is kept.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ASR debug capture (captureRecognitionDebugAudio, voiceTranslateFinishRecognitionDebugRecording). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AsrDebugRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a final recognition event for the given record id; the text keeps whatever spaces the
     * caller passes so trimming can be checked in the metadata.
     */
    private static Map<String, Object> finalResult(String recordId, String text) {
        Map<String, Object> event = new HashMap<>();
        event.put("recordId", recordId);
        event.put("segmentId", "s1");
        event.put("text", text);
        event.put("language", "en-US");
        return event;
    }

    /**
     * Returns the last file ending with the suffix whose name is not the "_raw" variant, and fails
     * the test with the suffix as its message when none matches. For example, with ".wav" a name
     * ending "_raw.wav" is skipped.
     */
    private static File only(File[] files, String suffix) {
        File found = null;
        for (File file : files) {
            if (file.getName().endsWith(suffix) && !file.getName().endsWith("_raw" + suffix)) {
                found = file;
            }
        }
        assertNotNull(suffix, found);
        return found;
    }

    @Test
    public void finishedRoundWritesWavFilesAndMetadata() throws Exception {
        AsrDebugRecorder recorder = new AsrDebugRecorder(context);
        recorder.configure("en-US", "voice translate", true, false);
        assertTrue(recorder.startRecord("phone_microphone"));
        recorder.appendAudio(new byte[3200], new byte[3200]);
        recorder.addRecordId("r1");
        recorder.addRecognitionResult(finalResult("r1", " hello "));
        recorder.finishRecord("explicit_boundary", true);

        // The first round's audio file gives the capture directory, whose listing is searched for
        // the processed wav and the json.
        File[] files = ((DebugRound) recorder.records.iterator().next()).audioFile.getParentFile().listFiles();
        File wav = only(files, ".wav");
        // 44-byte header plus the 3200 bytes of PCM.
        assertEquals(3244, wav.length());
        // The name carries the configured scene with its space turned into an underscore, and the
        // round number padded to four digits.
        assertTrue(wav.getName().contains("voice_translate_round-0001"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(only(files, ".json").toPath()), StandardCharsets.UTF_8));
        assertEquals("recognized", json.getString("recognitionStatus"));
        // The stored text is the final result with the spaces around "hello" trimmed.
        assertEquals("hello", json.getString("recognitionText"));
        assertEquals("explicit_boundary", json.getString("finishReason"));
    }

    @Test
    public void aggregatedRoundSurvivesRecordingStopsUntilFlushed() {
        AsrDebugRecorder recorder = new AsrDebugRecorder(context);
        recorder.configure("zh-CN", "chat", true, true);
        assertTrue(recorder.startRecord("phone_microphone"));
        // onRecordingStopped is static and takes the recorder, as a stop from outside the round
        // would.
        AsrDebugRecorder.onRecordingStopped(recorder);
        // The open round is reused, not replaced.
        assertFalse(recorder.startRecord("hardware_microphone"));
        // Still one round, so starting from a second microphone source added none.
        assertEquals(1, recorder.records.size());
        DebugRound round = (DebugRound) recorder.currentRecord;
        assertNotNull(round);
        recorder.finishRecord("explicit_boundary", true);
        assertEquals(null, recorder.currentRecord);
        // No final result was ever added, so finishing marks the round no_final_result and clears
        // currentRecord.
        assertEquals("no_final_result", round.recognitionStatus);
    }

    @Test
    public void disabledCaptureKeepsNoRound() {
        AsrDebugRecorder recorder = new AsrDebugRecorder(context);
        recorder.configure("en-US", "voice translate", false, false);
        // With the third configure flag false, startRecord refuses. The audio appended next is
        // then discarded, and records stays empty.
        assertFalse(recorder.startRecord("phone_microphone"));
        recorder.appendAudio(new byte[640], null);
        assertEquals(0, recorder.records.size());
    }
}
