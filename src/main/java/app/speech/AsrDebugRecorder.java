/*
 * Captures speech-recognition debug rounds: each round buffers 16 kHz mono 16-bit PCM for a
 * processed, a raw and a far-end track, then writes them as WAV files beside a JSON metadata file
 * in an app storage folder. configure turns capture on, and startRecord or setAudioSource opens a
 * round that is held in currentRecord and appended to records. appendAudio fills that round's
 * buffers, the id and recognition callbacks attach results to a round looked up by record id, and
 * finishRecord saves the audio and detaches the round. The JSON is rewritten after most state
 * changes, so it follows the round as it progresses. In aggregate mode a recording stop keeps the
 * round open; only a flushing finish or discardCurrent closes it. The other constructor and the
 * type-queue methods reuse the same fields for type-system objects, a deque and a set.
 */
package app.speech;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsrDebugRecorder {

    private static final String TAG = "AsrDebugCapture";
    private static final String DIR_NAME = "ASRDebug";
    private static final int SAMPLE_RATE = 16_000;
    private static final int CHANNEL_COUNT = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * 16000 samples/s × 1 channel × 16 bits / 8 = 32000 bytes per second; every durationMs in the
     * metadata divides by this value.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * CHANNEL_COUNT * BITS_PER_SAMPLE / 8;

    /**
     * Holds the application Context when built by the first constructor, or a type-system context
     * when built by the second; captureDirectory casts it to Context, so configure and startRecord
     * depend on the first form.
     */
    public final Object context;
    /**
     * Gates startRecord and appendAudio; configure sets it after finishing any open round.
     */
    public boolean enabled;
    public Object sourceLanguage;
    public Object label;
    /**
     * When true, a non-flushing finishRecord (a recording stop) writes metadata but leaves the
     * round open, and startRecord reuses the open round instead of starting a new one.
     */
    public boolean aggregateAcrossStops;
    /**
     * The open DebugRound, or null between rounds; finishRecord and discardCurrent clear it first,
     * so audio that arrives afterwards finds no round and is dropped. createTypeQueue stores an
     * ArrayDeque here instead.
     */
    public Object currentRecord;
    /**
     * Only incremented, once per new round, and used to build the round id, so ids stay unique for
     * the life of this instance.
     */
    public int roundCounter;
    /**
     * Every round started by this instance, finished or not, in start order; findRecord and
     * addRecordId search it newest-last, and only discardCurrent removes an entry.
     */
    public AbstractCollection records;

    public AsrDebugRecorder(Context context) {
        // Empty language and label defaults matter because startRecord casts label to String and
        // calls replaceAll on it; with an empty label the base name becomes timestamp, two
        // underscores, then the round id.
        this.context = context.getApplicationContext();
        sourceLanguage = "";
        label = "";
        records = new ArrayList<DebugRound>();
    }

    // Type-checking state: the shared fields hold the type system context, the preparator and the refiner.
    public AsrDebugRecorder(
            boolean enabled,
            boolean aggregateAcrossStops,
            kotlin.reflect.jvm.internal.impl.types.model.TypeSystemContext typeSystemContext,
            kotlin.reflect.jvm.internal.impl.types.AbstractTypePreparator kotlinTypePreparator,
            kotlin.reflect.jvm.internal.impl.types.AbstractTypeRefiner kotlinTypeRefiner
    ) {
        // records stays null and currentRecord null here until createTypeQueue fills them.
        this.enabled = enabled;
        this.aggregateAcrossStops = aggregateAcrossStops;
        context = typeSystemContext;
        sourceLanguage = kotlinTypePreparator;
        label = kotlinTypeRefiner;
    }

    public synchronized void configure(
            String sourceLanguage,
            String nextLabel,
            boolean nextEnabled,
            boolean nextAggregateAcrossStops
    ) {
        // The old round is flushed before enabled flips, so audio buffered while capture was on is
        // still written to disk.
        if (!nextEnabled) {
            finishRecord("capture_disabled", true);
        }
        enabled = nextEnabled;
        this.sourceLanguage = sourceLanguage;
        label = nextLabel;
        aggregateAcrossStops = nextAggregateAcrossStops;
        // The directory is created up front so the logged path already exists when capture begins.
        if (nextEnabled) {
            File directory = captureDirectory();
            directory.mkdirs();
            Log.i(TAG, "ASR debug audio enabled directory="
                    + directory.getAbsolutePath()
                    + " aggregateAcrossRecordingStops="
                    + nextAggregateAcrossStops);
        }
    }

    /**
     * Returns true only when a new round was created; false when capture is disabled or an
     * aggregated round was reused.
     */
    public synchronized boolean startRecord(String source) {
        if (!enabled) return false;
        if (aggregateAcrossStops && currentRecord != null) {
            DebugRound current = (DebugRound) currentRecord;
            // The source is only replaced while the processed buffer is still empty, so a round
            // never carries audio from one source labelled as another.
            if (current.audio != null && current.audio.size() == 0 && !Objects.equals(current.source, source)) {
                current.source = source;
                writeMetadata(current);
            }
            Log.i(TAG, "reuse aggregated ASR debug record round=" + current.localRoundId);
            return false;
        }
        // Any round still open is closed with a flush before the new one takes its place in
        // currentRecord.
        finishRecord("next_recording_started", true);
        roundCounter += 1;
        Date startedAt = new Date();
        // Zero-pad the counter to at least four digits.
        String counter = String.valueOf(roundCounter);
        StringBuilder paddedCounter = new StringBuilder(4);
        // Pads only up to four characters: counter 7 gives "round-0007", while 12345 is longer
        // than four and gives "round-12345" with no padding.
        for (int i = counter.length(); i < 4; i++) {
            paddedCounter.append('0');
        }
        paddedCounter.append(counter);
        String localRoundId = "round-" + paddedCounter;
        // Every character outside letters, digits, underscore and hyphen becomes an underscore,
        // e.g. label "en US/1" becomes "en_US_1", keeping the file names free of separators.
        String safeLabel = ((String) label).replaceAll("[^A-Za-z0-9_-]", "_");
        String timestamp = formatFileTimestamp(startedAt);
        String baseName = timestamp + "_" + safeLabel + "_" + localRoundId;
        File directory = captureDirectory();
        directory.mkdirs();
        // All four files share one base name and differ only by suffix, so the tracks and JSON of
        // a round sort together in the folder.
        DebugRound record = new DebugRound(
                localRoundId,
                (String) label,
                (String) sourceLanguage,
                aggregateAcrossStops,
                source,
                startedAt,
                new File(directory, baseName + ".wav"),
                new File(directory, baseName + "_raw.wav"),
                new File(directory, baseName + "_far.wav"),
                new File(directory, baseName + ".json")
        );
        currentRecord = record;
        records.add(record);
        // Metadata is written right away, so a round exists on disk even if no audio or result
        // ever arrives.
        writeMetadata(record);
        return true;
    }

    public synchronized void setAudioSource(String source) {
        // With capture on and no open round, the source opens a round; otherwise it can only
        // relabel an open round that has no processed audio yet.
        if (enabled && currentRecord == null) {
            startRecord(source);
        } else if (currentRecord != null) {
            DebugRound current = (DebugRound) currentRecord;
            if (current.audio != null
                    && current.audio.size() == 0
                    && !Objects.equals(current.source, source)) {
                current.source = source;
                writeMetadata(current);
            }
        }
    }

    public synchronized void addRecordId(String recordId) {
        // Blank or null ids are ignored.
        String trimmedRecordId = trimToNull(recordId);
        if (trimmedRecordId == null) return;
        // Without an open round, the newest round that still has no recordId receives it, so ids
        // that arrive after a stop still reach the right round.
        DebugRound record = currentRecord != null
                ? (DebugRound) currentRecord
                : ((List<DebugRound>) records).stream()
                        .filter(candidate -> candidate.recordId == null)
                        .reduce((first, second) -> second)
                        .orElse(null);
        if (record == null) return;
        record.recordIds.add(trimmedRecordId);
        // recordId is the comma-joined form of recordIds, e.g. ids "a" then "b" give "a,b".
        record.recordId = String.join(",", record.recordIds);
        writeMetadata(record);
    }

    public synchronized void addRecognitionResult(Map<String, Object> event) {
        // The round is chosen by findRecord, so a result can land on an already finished round
        // whose recordIds contain the event's id.
        DebugRound record = findRecord(event.get("recordId") instanceof String ? (String) event.get("recordId") : null);
        if (record == null) return;
        String recordId = trimToNull(event.get("recordId") instanceof String
                ? (String) event.get("recordId")
                : null);
        String segmentId = trimToNull(event.get("segmentId") instanceof String
                ? (String) event.get("segmentId")
                : null);
        if (recordId != null) {
            record.recordIds.add(recordId);
        }
        if (segmentId != null) {
            record.segmentIds.add(segmentId);
        }
        String joinedRecordIds = String.join(",", record.recordIds);
        // An empty join becomes null so the JSON shows null rather than an empty string.
        record.recordId = joinedRecordIds.isEmpty() ? null : joinedRecordIds;
        String joinedSegmentIds = String.join(",", record.segmentIds);
        record.segmentId = joinedSegmentIds.isEmpty() ? null : joinedSegmentIds;
        List<String> keyParts = new ArrayList<>();
        if (recordId != null) {
            keyParts.add(recordId);
        }
        if (segmentId != null) {
            keyParts.add(segmentId);
        }
        // Key example: recordId "r1" and segmentId "s2" give "r1::s2", segmentId alone gives "s2",
        // and a later result with the same ids is stored under the same key.
        String key = String.join("::", keyParts);
        if (key.isEmpty()) {
            // With neither id, a per-round counter builds keys "final-0", "final-1" and so on, so
            // anonymous results are kept apart.
            key = "final-" + record.nextAnonymousFinalNumber++;
        }
        record.recognitionSegments.put(key, new RecognitionSegment(
                recordId,
                segmentId,
                trimToNull(event.get("text") instanceof String ? (String) event.get("text") : null),
                trimToNull(event.get("language") instanceof String ? (String) event.get("language") : null),
                trimToNull(event.get("reason") instanceof String ? (String) event.get("reason") : null),
                event.get("noMatch") instanceof Boolean ? (Boolean) event.get("noMatch") : null,
                event.get("recordStartMs") instanceof Number
                        ? Long.valueOf(((Number) event.get("recordStartMs")).longValue())
                        : null,
                event.get("recordEndMs") instanceof Number
                        ? Long.valueOf(((Number) event.get("recordEndMs")).longValue())
                        : null,
                new Date()
        ));
        // Aggregates are rebuilt from all stored segments before the status is derived from them.
        updateAggregate(record);
        record.finalReceivedAt = new Date();
        // A round is "no_match" when the aggregate says so or no non-blank text exists; otherwise
        // it is "recognized".
        record.recognitionStatus = Boolean.TRUE.equals(record.noMatch)
                || record.recognitionText == null
                || kotlin.text.StringsKt.isBlank(record.recognitionText)
                ? "no_match"
                : "recognized";
        writeMetadata(record);
    }

    /**
     * Merges ids like addRecognitionResult but stores no segment; it only replaces the latest
     * partial text and language.
     */
    public synchronized void updatePartialText(Map<String, Object> event) {
        DebugRound record = findRecord(event.get("recordId") instanceof String ? (String) event.get("recordId") : null);
        if (record == null) return;
        String recordId = trimToNull(event.get("recordId") instanceof String
                ? (String) event.get("recordId")
                : null);
        if (recordId != null) {
            record.recordIds.add(recordId);
        }
        String segmentId = trimToNull(event.get("segmentId") instanceof String
                ? (String) event.get("segmentId")
                : null);
        if (segmentId != null) {
            record.segmentIds.add(segmentId);
        }
        String joinedRecordIds = String.join(",", record.recordIds);
        record.recordId = joinedRecordIds.isEmpty() ? null : joinedRecordIds;
        String joinedSegmentIds = String.join(",", record.segmentIds);
        record.segmentId = joinedSegmentIds.isEmpty() ? null : joinedSegmentIds;
        // The text is trimmed but, unlike trimToNull, a blank text stays an empty string; a
        // missing or non-string text clears the partial text to null.
        record.partialText = event.get("text") instanceof String
                ? kotlin.text.StringsKt.trim((CharSequence) (String) event.get("text")).toString()
                : null;
        // The language is stored untrimmed and is replaced by the segment-derived language on the
        // next final result.
        record.recognitionLanguage = event.get("language") instanceof String
                ? (String) event.get("language")
                : null;
        writeMetadata(record);
    }

    public synchronized void appendAudio(byte[] audio, byte[] rawPcm) {
        // An empty processed chunk skips the raw chunk too, even when the raw chunk has bytes.
        if (!enabled || audio.length == 0) return;
        DebugRound record = (DebugRound) currentRecord;
        // The buffers are null once writeAudioFiles has saved them, so audio for an already saved
        // round is dropped.
        if (record != null && record.audio != null) {
            record.audio.write(audio, 0, audio.length);
        }
        if (rawPcm != null && rawPcm.length != 0 && record != null && record.rawAudio != null) {
            record.rawAudio.write(rawPcm, 0, rawPcm.length);
        }
    }

    public synchronized void finishRecord(String reason, boolean flushAudio) {
        // Aggregate mode with no flush only refreshes the JSON and logs; the round stays in
        // currentRecord.
        if (aggregateAcrossStops && !flushAudio) {
            DebugRound current = (DebugRound) currentRecord;
            if (current != null) {
                writeMetadata(current);
                Log.i(TAG, "keep aggregated ASR debug record open round=" + current.localRoundId
                        + " reason=" + reason
                        + " audioBytes=" + (current.audio != null
                        ? current.audio.size()
                        : current.audioBytes != null ? current.audioBytes : 0)
                        + " segments=" + current.recognitionSegments.size());
            }
            return;
        }
        DebugRound record = (DebugRound) currentRecord;
        if (record == null) return;
        // The round is detached before any file work, so later appendAudio calls cannot write into
        // it.
        currentRecord = null;
        // An earlier stop time is kept, so a round closed twice keeps its first stop time.
        if (record.stoppedAt == null) {
            record.stoppedAt = new Date();
        }
        // Without any final result the status is "no_final_result", whatever the partial text
        // says.
        record.recognitionStatus = record.finalReceivedAt == null
                ? "no_final_result"
                : (Boolean.TRUE.equals(record.noMatch)
                || record.recognitionText == null
                || kotlin.text.StringsKt.isBlank(record.recognitionText)
                ? "no_match"
                : "recognized");
        record.finishReason = reason;
        // Audio is written before metadata so the JSON reports the saved byte counts and track
        // file names.
        writeAudioFiles(record);
        writeMetadata(record);
        Log.i(TAG, "finish ASR debug record round=" + record.localRoundId
                + " reason=" + reason
                + " audioBytes=" + (record.audioBytes != null ? record.audioBytes : 0)
                + " rawAudioBytes=" + (record.rawAudioBytes != null ? record.rawAudioBytes : 0)
                + " farAudioBytes=" + (record.farAudioBytes != null ? record.farAudioBytes : 0)
                + " segments=" + record.recognitionSegments.size());
    }

    /**
     * Passes flushAudio false: in aggregate mode the round stays open, otherwise the round is
     * fully finished and saved.
     */
    public static void onRecordingStopped(AsrDebugRecorder recorder) {
        recorder.finishRecord("recording_stopped", false);
    }

    /**
     * Drops the open round from records and deletes its four files; a file that was never written
     * simply fails to delete.
     */
    public synchronized void discardCurrent() {
        DebugRound record = (DebugRound) currentRecord;
        if (record == null) return;
        currentRecord = null;
        records.remove(record);
        record.audioFile.delete();
        record.rawAudioFile.delete();
        record.farAudioFile.delete();
        record.metadataFile.delete();
    }

    /**
     * Callers in this class hold the lock when they call it. For a given id, the newest round
     * whose recordIds contain it wins (the reduce keeps the last match); otherwise the open round,
     * then the newest round with no final result yet.
     */
    public DebugRound findRecord(String recordId) {
        List<DebugRound> recordList = (List<DebugRound>) records;
        String normalizedRecordId = trimToNull(recordId);
        if (normalizedRecordId != null) {
            DebugRound match = recordList.stream()
                    .filter(record -> record.recordIds.contains(normalizedRecordId))
                    .reduce((first, second) -> second)
                    .orElse(null);
            if (match != null) {
                return match;
            }
        }
        return currentRecord != null
                ? (DebugRound) currentRecord
                : recordList.stream().filter(record -> record.finalReceivedAt == null).reduce((first, second) -> second).orElse(null);
    }

    public static void updateAggregate(DebugRound record) {
        // Segments are read in the map's iteration order, which decides the text order and which
        // language counts as last.
        List<RecognitionSegment> segments = new ArrayList<>(record.recognitionSegments.values());
        List<String> texts = new ArrayList<>();
        for (RecognitionSegment segment : segments) {
            String text = segment.text;
            if (text != null) {
                texts.add(text);
            }
        }
        List<String> nonBlankTexts = new ArrayList<>();
        for (String candidate : texts) {
            if (!kotlin.text.StringsKt.isBlank(candidate)) {
                nonBlankTexts.add(candidate);
            }
        }
        // Non-blank texts joined with newlines, e.g. "hello" and "world" give "hello\nworld"; no
        // text at all gives null.
        String text = String.join("\n", nonBlankTexts);
        record.recognitionText = text.isEmpty() ? null : text;
        List<String> languages = new ArrayList<>();
        for (RecognitionSegment segment : segments) {
            String language = segment.language;
            if (language != null) {
                languages.add(language);
            }
        }
        // The language of the last segment that has one.
        record.recognitionLanguage = (String) kotlin.collections.CollectionsKt.lastOrNull(languages);
        List<String> reasons = new ArrayList<>();
        for (RecognitionSegment segment : segments) {
            String reason = segment.reason;
            if (reason != null) {
                reasons.add(reason);
            }
        }
        // toSet removes repeated reasons while keeping first-seen order, e.g. "end", "end",
        // "timeout" give "end,timeout".
        String reason = String.join(",", new ArrayList<String>(kotlin.collections.CollectionsKt.toSet(reasons)));
        record.recognitionReason = reason.isEmpty() ? null : reason;
        // TRUE when no segment has usable text, FALSE when one has, null without segments.
        record.noMatch = !segments.isEmpty() &&
                segments.stream().allMatch(segment -> Objects.equals(segment.noMatch, Boolean.TRUE)
                        || segment.text == null
                        || kotlin.text.StringsKt.isBlank(segment.text))
                ? Boolean.TRUE
                : !segments.isEmpty()
                ? Boolean.FALSE
                : null;
        List<Long> starts = new ArrayList<>();
        for (RecognitionSegment segment : segments) {
            Long start = segment.recordStartMs;
            if (start != null) {
                starts.add(start);
            }
        }
        // Earliest segment start and, below, latest segment end give the span the round covers;
        // each is null when no segment carries it.
        record.recordStartMs = (Long) kotlin.collections.CollectionsKt.minOrNull(starts);
        List<Long> ends = new ArrayList<>();
        for (RecognitionSegment segment : segments) {
            Long end = segment.recordEndMs;
            if (end != null) {
                ends.add(end);
            }
        }
        Long latestEnd = null;
        for (Long end : ends) {
            if (latestEnd == null || latestEnd.compareTo(end) < 0) {
                latestEnd = end;
            }
        }
        record.recordEndMs = latestEnd;
    }

    /**
     * Prefers the raw track (saved count, then live size), then the processed track, and gives 0
     * when neither exists.
     */
    public static int recordedAudioBytes(DebugRound record) {
        if (record.rawAudioBytes != null) return record.rawAudioBytes;
        if (record.rawAudio != null) return record.rawAudio.size();
        if (record.audioBytes != null) return record.audioBytes;
        if (record.audio != null) return record.audio.size();
        return 0;
    }

    public static void writeAudioFiles(DebugRound record) {
        ByteArrayOutputStream audioStream = record.audio;
        File clientAudioFile = record.audioFile;
        File rawDebugAudioFile = record.rawAudioFile;
        File farDebugAudioFile = record.farAudioFile;
        // A null processed buffer means it was already saved, so a second call writes nothing.
        if (audioStream == null) return;
        byte[] clientAudio = audioStream.toByteArray();
        try {
            writeWavFile(clientAudioFile, clientAudio);
            record.audioBytes = clientAudio.length;
            record.audio = null;
        } catch (Throwable throwable) {
            Log.e(TAG, "failed to save ASR debug audio " + clientAudioFile, throwable);
            // A failed processed write stops here, keeping the buffer and skipping the raw and far
            // tracks.
            return;
        }
        ByteArrayOutputStream rawAudioStream = record.rawAudio;
        if (rawAudioStream == null) return;
        byte[] rawAudio = rawAudioStream.toByteArray();
        // An absent or empty raw buffer also skips the far track.
        if (rawAudio.length == 0) return;
        try {
            writeWavFile(rawDebugAudioFile, rawAudio);
            record.rawAudioBytes = rawAudio.length;
            record.rawAudio = null;
        } catch (Throwable throwable) {
            Log.e(TAG, "failed to save raw ASR debug audio " + rawDebugAudioFile, throwable);
        }
        if (!record.hasFarReference) return;
        // The far-end track is cut or padded to the length of the microphone track.
        int farLength = record.rawAudioBytes != null
                ? record.rawAudioBytes
                : record.audioBytes != null ? record.audioBytes : 0;
        ByteArrayOutputStream farAudioStream = record.farAudio;
        if (farAudioStream == null) return;
        // Arrays.copyOf cuts or pads with zero bytes: a 40000-byte far buffer with a 32000-byte
        // raw track is cut to 32000, and a 10000-byte one is padded with 22000 zero bytes of
        // silence.
        byte[] farAudio = Arrays.copyOf(farAudioStream.toByteArray(), farLength);
        try {
            writeWavFile(farDebugAudioFile, farAudio);
            record.farAudioBytes = farAudio.length;
            record.farAudio = null;
        } catch (Throwable throwable) {
            Log.e(TAG, "failed to save far-end debug audio " + farDebugAudioFile, throwable);
        }
    }

    public static void writeMetadata(DebugRound record) {
        try {
            // Counts use the saved size after writeAudioFiles and the live buffer size before it,
            // so the JSON is right both mid-round and after.
            int audioBytes = record.audioBytes != null
                    ? record.audioBytes
                    : record.audio != null ? record.audio.size() : 0;
            int rawAudioBytes = record.rawAudioBytes != null
                    ? record.rawAudioBytes
                    : record.rawAudio != null ? record.rawAudio.size() : 0;
            boolean rawAvailable = rawAudioBytes > 0;
            int farAudioBytes = record.hasFarReference
                    ? (record.farAudioBytes != null ? record.farAudioBytes : Math.max(rawAudioBytes, audioBytes))
                    : 0;
            boolean farAvailable = farAudioBytes > 0;
            File metadataFile = record.metadataFile;
            File audioFile = record.audioFile;
            File parentDirectory = metadataFile.getParentFile();
            if (parentDirectory != null) {
                parentDirectory.mkdirs();
            }
            JSONObject json = new JSONObject()
                    .put("schemaVersion", 4)
                    .put("localRoundId", record.localRoundId)
                    .put("requestId", record.requestId)
                    .put("aggregateAcrossRecordingStops", record.aggregateAcrossRecordingStops)
                    .put("startedAtUtc", formatUtc(record.startedAt));
            json = putNullable(
                    json,
                    "stoppedAtUtc",
                    record.stoppedAt != null ? formatUtc(record.stoppedAt) : null
            );
            json = putNullable(json, "finishReason", record.finishReason)
                    .put("audioSource", record.source)
                    .put("sourceLanguage", record.sourceLanguage)
                    .put("sampleRateHz", SAMPLE_RATE)
                    .put("channelCount", CHANNEL_COUNT)
                    .put("encoding", "pcm_s16le_wav")
                    .put("audioFile", audioFile.getName())
                    .put("audioBytes", audioBytes)
                    .put("durationMs", 1000L * audioBytes / BYTES_PER_SECOND)
                    .put("audioTracks", new JSONObject()
                            .put("asr", new JSONObject()
                                    .put(
                                            "stage",
                                            rawAvailable ? "post_aec" : "asr_input"
                                    )
                                    .put("file", audioFile.getName())
                                    .put("audioBytes", audioBytes)
                                    .put("durationMs", 1000L * audioBytes / BYTES_PER_SECOND))
                            .put("raw", putNullable(
                                    new JSONObject().put("stage", "pre_aec"),
                                    "file",
                                    rawAvailable ? record.rawAudioFile.getName() : null
                            )
                                    .put("audioBytes", rawAudioBytes)
                                    .put("durationMs", 1000L * rawAudioBytes / BYTES_PER_SECOND))
                            .put("far", putNullable(
                                    new JSONObject().put("stage", "far_end_reference"),
                                    "file",
                                    farAvailable ? record.farAudioFile.getName() : null
                            )
                                    .put("audioBytes", farAudioBytes)
                                    .put("durationMs", 1000L * farAudioBytes / BYTES_PER_SECOND)));
            json = putNullable(json, "recordId", record.recordId)
                    .put("recordIds", new JSONArray(new ArrayList<>(record.recordIds)));
            json = putNullable(json, "segmentId", record.segmentId)
                    .put("segmentIds", new JSONArray(new ArrayList<>(record.segmentIds)));
            JSONArray recognitionSegments = new JSONArray();
            for (RecognitionSegment segment : (java.util.Collection<RecognitionSegment>) record.recognitionSegments.values()) {
                recognitionSegments.put(putNullable(putNullable(putNullable(putNullable(putNullable(putNullable(putNullable(putNullable(
                                new JSONObject(),
                                "recordId",
                                segment.recordId
                        ),
                        "segmentId",
                        segment.segmentId
                        ),
                        "text",
                        segment.text
                        ),
                        "language",
                        segment.language
                        ),
                        "reason",
                        segment.reason
                        ),
                        "noMatch",
                        segment.noMatch
                        ),
                        "recordStartMs",
                        segment.recordStartMs
                        ),
                        "recordEndMs",
                        segment.recordEndMs
                        )
                        .put("receivedAtUtc", formatUtc(segment.receivedAt)));
            }
            json = json.put("recognitionSegments", recognitionSegments)
                    .put("recognitionStatus", record.recognitionStatus);
            json = putNullable(json, "partialText", record.partialText);
            json = putNullable(json, "recognitionText", record.recognitionText);
            json = putNullable(json, "recognitionLanguage", record.recognitionLanguage);
            json = putNullable(json, "recognitionReason", record.recognitionReason);
            json = putNullable(json, "noMatch", record.noMatch);
            json = putNullable(json, "recordStartMs", record.recordStartMs);
            json = putNullable(json, "recordEndMs", record.recordEndMs);
            json = putNullable(
                    json,
                    "finalReceivedAtUtc",
                    record.finalReceivedAt != null ? formatUtc(record.finalReceivedAt) : null
            );
            // Writing to a sibling .tmp file and renaming means a reader never sees half-written
            // JSON; if the rename fails, the temp file is copied over the target and removed.
            File temporaryFile = new File(metadataFile.getParentFile(), metadataFile.getName() + ".tmp");
            kotlin.io.FilesKt.writeText(temporaryFile, json.toString(2), kotlin.text.Charsets.UTF_8);
            if (!temporaryFile.renameTo(metadataFile)) {
                kotlin.io.FilesKt.copyTo(temporaryFile, metadataFile, true, 8192);
                temporaryFile.delete();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "failed to save ASR debug metadata " + record.metadataFile, throwable);
        }
    }

    private File captureDirectory() {
        Context appContext = (Context) context;
        // App-specific Documents folder on external storage; getExternalFilesDir returns null when
        // that storage is not available, hence the fallback to internal files.
        File baseDirectory = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (baseDirectory == null) {
            baseDirectory = appContext.getFilesDir();
        }
        return new File(baseDirectory, DIR_NAME);
    }

    /**
     * Builds the 44-byte little-endian RIFF/WAVE header for PCM (format 1), mono, 16 kHz, 16-bit,
     * block align 2 bytes.
     */
    public static byte[] wavHeader(int dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // RIFF size is the whole file minus the first 8 bytes: 36 header bytes plus data, e.g.
        // 32000 data bytes give 32036.
        header.putInt(36 + dataBytes);
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) CHANNEL_COUNT);
        header.putInt(SAMPLE_RATE);
        header.putInt(BYTES_PER_SECOND);
        header.putShort((short) (CHANNEL_COUNT * BITS_PER_SAMPLE / 8));
        header.putShort((short) BITS_PER_SAMPLE);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt(dataBytes);
        return header.array();
    }

    /**
     * Overwrites the file; the stream is closed even on failure and the IOException goes to the
     * caller, which logs it.
     */
    public static void writeWavFile(File file, byte[] pcm) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(wavHeader(pcm.length));
            output.write(pcm);
        }
    }

    private static String formatFileTimestamp(Date date) {
        // A new SimpleDateFormat per call, because that class is not thread-safe; Locale.US keeps
        // ASCII digits, and UTC makes names independent of the device zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatUtc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * " a " gives "a"; "   " and null give null.
     */
    public static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = kotlin.text.StringsKt.trim((CharSequence) value).toString();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * org.json's put with a null value removes the key, so JSONObject.NULL is used to keep the key
     * present with a JSON null.
     */
    public static JSONObject putNullable(JSONObject json, String key, Object value) throws JSONException {
        return json.put(key, value != null ? value : JSONObject.NULL);
    }

    /**
     * Fills each shared field only when null; with the first constructor records is already a list
     * and is left as it is.
     */
    public void createTypeQueue() {
        if (currentRecord == null) {
            currentRecord = new ArrayDeque<>(4);
        }
        if (records == null) {
            records = kotlin.reflect.jvm.internal.impl.utils.SmartSet.create();
        }
    }

    /**
     * Casts both fields, so createTypeQueue must have stored the deque and set first.
     */
    public void resetTypeQueue() {
        ((ArrayDeque) currentRecord).clear();
        ((kotlin.reflect.jvm.internal.impl.utils.SmartSet) records).clear();
    }

    /**
     * Delegates to the preparator stored in sourceLanguage by the second constructor.
     */
    public kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker prepareType(kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker type) {
        return ((kotlin.reflect.jvm.internal.impl.types.AbstractTypePreparator) sourceLanguage).prepareType(type);
    }

    /**
     * Returns the type exactly as given.
     */
    public kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker refineType(kotlin.reflect.jvm.internal.impl.types.model.KotlinTypeMarker type) {
        return type;
    }
}
