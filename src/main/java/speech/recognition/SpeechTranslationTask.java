/*
 * Runs one live speech-translation session. initTtsSession checks the overseas configuration,
 * opens a usage report and builds a TTS queue. startRecognizer then feeds a push audio stream into
 * a continuous recognizer. Recognizer events return through RecognitionEventHandler as JSON to
 * handleAsrResult, which sends interim text and final text to translateSegment; the translation
 * result comes back through TranslateSegmentCallback to the caller's callbacks. stop runs at most
 * once, releases the audio stream and recognizer, and signals completion only when the TTS queue
 * is idle.
 */
package speech.recognition;


import app.store.KeyStore;



import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.Language;
import com.daltenix.eyeEar.data.OverseasConfigModel;
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.daltenix.eyeEar.data.TranslateBody;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.util.UUID;


import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.Intrinsics;



import app.logging2.ReportBuilder;
import app.logging2.ReportCache;
import app.logging2.ReportFinisher;


import app.speech2.InterpreterHolder;
import app.speech2.SpeechCancelLogger;
import app.speech2.SimultaneousInterpreter;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import app.speech2.TranslateCoroutine;

import app.speech2.TtsQueue;

public final class SpeechTranslationTask extends RecognitionTask {
    /**
     * Interim results carry the current value unchanged; each final result takes the value and
     * then increments it. For example, starting at 0, all interim texts and the following final
     * text get 0, and the next segment starts at 1.
     */
    public int segmentIndex;

    // 可选音频流和识别器
    public PushAudioInputStream audioStream;
    /**
     * Read only by reportUsage, which converts it to a duration figure.
     */
    public long totalAudioBytes;

    public final SimultaneousInterpretationStreamtrans streamConfig;

    /**
     * Passed into each TtsOverseaTask that TranslateSegmentCallback queues.
     */
    public final Function4 onTtsResult;

    /**
     * Called with (reason, result JSON, taskId, segment index).
     */
    public final Function4 onTranslationJson;

    /**
     * Called with (reason, language-to-text map, taskId, segment index, original text).
     */
    public final Function5 onTranslation;

    /**
     * Called at the start of startRecognizer, before any configuration is read.
     */
    public final Function0 onStart;

    public final Function0 onStop;

    /**
     * Receives a message string, either from initTtsSession on empty configuration or from a
     * startup exception.
     */
    public final Function1 onError;

    /**
     * Called only from stop, and only when the TTS queue has nothing queued or executing at that
     * moment.
     */
    public final Function0 onComplete;

    /**
     * A random UUID with its dashes removed, giving 32 hex characters. It is the identifier for
     * both the session report and every TTS report.
     */
    public final String sessionId;

    public TtsQueue ttsQueue;
    public SpeechRecognizer recognizer;
    private AudioConfig recognizerAudioConfig;
    /**
     * Set by initTtsSession; reportUsage sends an empty string while it is still null.
     */
    public String streamToken;
    /**
     * Overwritten on each final result, so it holds the report of the most recent final segment
     * when a callback reads it.
     */
    public String ttsStreamId;
    /**
     * Makes stop do its work only on the first call.
     */
    public boolean stopped;

    public SpeechTranslationTask(String str, SimultaneousInterpretationStreamtrans streamConfig,
                                 Function4 onTtsResult, Function4 onTranslationJson,
                                 Function5 onTranslation,
                                 Function0 onStart, Function0 onStop,
                                 Function1 onError, Function0 onComplete) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "taskId");
        this.streamConfig = streamConfig;
        this.onTtsResult = onTtsResult;
        this.onTranslationJson = onTranslationJson;
        this.onTranslation = onTranslation;
        this.onStart = onStart;
        this.onStop = onStop;
        this.onError = onError;
        this.onComplete = onComplete;

        String uuid = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
        this.sessionId = uuid.replace("-", "");
    }

    /**
     * Example: ("hi", "1", 3, 100, 20) gives
     * {"text":"hi","status":"1","index":3,"offset":100,"duration":20,"channel":0}. channel is
     * always 0, and handleAsrResult reads back these same keys.
     */
    public static String buildResultJson(
            String text, String status, int index, long offset, long duration) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("text", text);
        jsonObject.addProperty("status", status);
        jsonObject.addProperty("index", Integer.valueOf(index));
        jsonObject.addProperty("offset", Long.valueOf(offset));
        jsonObject.addProperty("duration", Long.valueOf(duration));
        jsonObject.addProperty("channel", Integer.valueOf(0));
        String json = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(json, "JsonObject().apply {\n   \u2026, 0)\n        }.toString()");
        return json;
    }

    public static final void initTtsSession(SpeechTranslationTask task) {
        Object appGlobal = KeyStore.getInstance();
        boolean isEmpty = KeyStore.getInstance().keyResult().getOverseasConfig().isEmpty();
        com.daltenix.eyeEar.utils.SdkLog.log(3, "startSimultaneousInterpretationByStream: status = " + isEmpty, null);
        // With empty configuration, this reports a fixed error message and returns without a
        // report or a queue. StartRecognitionJob still calls startRecognizer next.
        if (isEmpty) {
            task.onError.invoke("\u914d\u7f6e\u4fe1\u606f\u4e3a\u7a7a");
            return;
        }
        KeyResult keyResult = KeyStore.getInstance().keyResult();
        // Opens the session-level report under sessionId; the returned token is what reportUsage
        // later closes.
        task.streamToken = ReportBuilder.createReport(
                task.sessionId, "Face_To_Face_Translation",
                keyResult, "",
                keyResult.getOverseasConfig().getAk());
        kotlinx.coroutines.CoroutineDispatcher dispatcher = kotlinx.coroutines.Dispatchers.getIO();
        kotlinx.coroutines.CompletableJob job = kotlinx.coroutines.JobKt.Job(null);
        // The TTS queue is built on a new Job, not on the task's job; stop shuts it down
        // separately.
        kotlinx.coroutines.CoroutineScope queueScope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(
                dispatcher.plus(job));
        // Stored on the task so stop can inspect its counters and shut it down.
        TtsQueue queue = new TtsQueue(queueScope);
        task.ttsQueue = queue;
        // Attaches a QueueCallback bound to this task as the queue's listener.
        queue.listener = new QueueCallback(6, task);
    }

    public static final void startRecognizer(SpeechTranslationTask task) {
        task.onStart.invoke();

        SimultaneousInterpretationStreamtrans streamConfig = task.streamConfig;
        com.daltenix.eyeEar.utils.SdkLog.log(3, "startMsSpeechRecognizer: from=" + streamConfig.getFrom() + ", to=" +
                streamConfig.getTo(), null);
        Object appGlobal = KeyStore.getInstance();
        // The same overseas configuration supplies the subscription credentials for the
        // recognizer.
        OverseasConfigModel config = KeyStore.getInstance().keyResult().getOverseasConfig();
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(config.getAk(), config.getSn());
        // A segment ends after 500 ms of silence, which controls how often a recognized (final)
        // event fires.
        speechConfig.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs,
                "500");
        speechConfig.setProperty(PropertyId.SpeechServiceResponse_PostProcessingOption,
                "TrueText");

        Language language = Language.Companion.of(streamConfig.getFrom());
        // The full code is used when the language is known; otherwise the raw source-language
        // string from the configuration is used.
        String fromLanguage = language != null ? language.getFullCode() : null;
        if (fromLanguage == null) {
            fromLanguage = streamConfig.getFrom();
        }
        speechConfig.setSpeechRecognitionLanguage(fromLanguage);
        // Audio arrives through this push stream; it is stored so stop can close it.
        PushAudioInputStream audioStream = AudioInputStream.createPushStream();
        task.audioStream = audioStream;
        AudioConfig audioConfig = AudioConfig.fromStreamInput(audioStream);
        // Kept so stop can close it after the recognizer.
        task.recognizerAudioConfig = audioConfig;

        SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioConfig);
        recognizer.recognizing.addEventListener(
                new RecognitionEventHandler(task, 0));
        recognizer.recognized.addEventListener(
                new RecognitionEventHandler(task, 1));
        // Canceled and session-stopped events go only to SpeechCancelLogger and do not affect the
        // task's state.
        recognizer.canceled.addEventListener((EventHandler) new SpeechCancelLogger(2));
        recognizer.sessionStopped.addEventListener((EventHandler) new SpeechCancelLogger(3));
        task.recognizer = recognizer;
        // Returns a future that is not awaited, so this method returns before recognition has
        // actually started.
        recognizer.startContinuousRecognitionAsync();
    }

    @Override
    public final void reportUsage() {
        String str = streamToken;
        if (str == null) {
            str = "";
        }
        // The byte count is divided by 16000 and then by 2 with integer division before
        // multiplying by 1000, so whole units are truncated. For example, 320000 gives 10000, and
        // 47999 gives 1000.
        Integer valueOf = Integer.valueOf((int) (totalAudioBytes / 16000 / 2 * 1000));
        kotlinx.coroutines.BuildersKt.launch(ReportCache.scope,
                kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new ReportFinisher(str, valueOf, null, null));
    }

    /**
     * Parses JSON made by buildResultJson. A missing text or status ends processing quietly. Any
     * exception, such as malformed JSON or a non-primitive field, is logged and swallowed.
     */
    public final void handleAsrResult(String result) {
        try {
            JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();
            JsonElement textElement = resultObj.get("text");
            String recognizedText = textElement != null ? textElement.getAsString() : null;
            if (recognizedText == null) {
                return;
            }
            JsonElement statusElement = resultObj.get("status");
            String resultCode = statusElement != null ? statusElement.getAsString() : null;
            if (resultCode == null) {
                return;
            }
            JsonElement indexElement = resultObj.get("index");
            if (indexElement != null) {
                indexElement.getAsInt();
            }
            JsonElement offsetElement = resultObj.get("offset");
            long offset = offsetElement != null ? offsetElement.getAsLong() : 0L;
            JsonElement durationElement = resultObj.get("duration");
            long duration = durationElement != null ? durationElement.getAsLong() : 0L;
            JsonElement channelElement = resultObj.get("channel");
            int channel = channelElement != null ? channelElement.getAsInt() : 0;

            // Blank text and status values other than "1" or "0" produce nothing.
            if (!kotlin.text.StringsKt.isBlank(recognizedText)) {
                if (resultCode.equals("1")) {
                    // Interim text is translated under the current segmentIndex and does not
                    // advance it.
                    translateSegment(recognizedText, "TranslatingSpeech", segmentIndex, false, offset, duration, channel);
                    return;
                }
                if (resultCode.equals("0")) {
                    // Post-increment: with segmentIndex at 2, this segment uses 2 and the field
                    // becomes 3.
                    int finalIndex = segmentIndex++;
                    String streamtoken = sessionId;
                    Object appGlobal = KeyStore.getInstance();
                    // Opens a new TTS report for each final segment, under the session id, before
                    // translation starts.
                    ttsStreamId = ReportBuilder.createReport(
                            streamtoken, "TTS",
                            KeyStore.getInstance().keyResult(), null,
                            KeyStore.getInstance().keyResult().getOverseasConfig().getAk());
                    translateSegment(recognizedText, "TranslatedSpeech", finalIndex, true, offset, duration, channel);
                }
            }
        } catch (Exception e) {
            com.daltenix.eyeEar.utils.SdkLog.log(3, "handleAsrResult error: " + e.getMessage(), null);
        }
    }

    public final void translateSegment(
            String originalText,
            String reason,
            int index,
            boolean isFinal,
            long offset,
            long duration,
            int channel) {
        // The target language is read from the stream configuration on every call.
        String target = streamConfig.getTo();
        TranslateBody translateBody = new TranslateBody(originalText, null, target, 2);
        SimultaneousInterpreter interpreter = InterpreterHolder.INSTANCE;
        // Carries the segment's metadata so the asynchronous translation result can be matched
        // back to it.
        TranslateSegmentCallback callback = new TranslateSegmentCallback(target, this,
                originalText, reason, offset, duration, channel, index, isFinal);

        kotlinx.coroutines.CoroutineScope scope = interpreter.getWorkScope();
        // Returns immediately; the translation runs on the interpreter's work scope on the IO
        // dispatcher, and the callback runs when the translation ends.
        kotlinx.coroutines.BuildersKt.launch(scope, kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new
                TranslateCoroutine(callback, translateBody, null));

    }

    /**
     * Closing the audio stream first stops new audio from reaching the recognizer. Recognizer
     * shutdown then runs in the background. onStop fires without waiting for it. The TTS queue is
     * released only if it is idle.
     */
    public final void stop() {
        if (!stopped) {
            stopped = true;

            PushAudioInputStream audio = audioStream;
            if (audio != null) {
                audio.close();
            }

            SpeechRecognizer speechRecognizer = recognizer;
            AudioConfig config = recognizerAudioConfig;
            if (speechRecognizer != null) {
                // The returned future completes once recognition has actually stopped.
                java.util.concurrent.Future<Void> stopping = speechRecognizer.stopContinuousRecognitionAsync();
                // The recognizer may be closed only once the stop is done, which can take seconds,
                // so that wait runs off the caller's (main) thread.
                kotlinx.coroutines.Dispatchers.getIO().dispatch(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, () -> {
                    try {
                        stopping.get();
                        speechRecognizer.close();
                        if (config != null) {
                            config.close();
                        }
                    } catch (Exception e) {
                        com.daltenix.eyeEar.utils.SdkLog.log(3, "stopContinuousRecognition error: " + e.getMessage(), null);
                    }
                });
            }
            // Fires right away, possibly before the recognizer has finished stopping.
            onStop.invoke();

            TtsQueue queue = ttsQueue;
            if (queue != null) {
                com.daltenix.eyeEar.utils.SdkLog.log(3, "queuedCount = " + queue.queuedCount + ", executingCount = " + queue.executingCount, null);
                // If any TTS work is still queued or executing, stop leaves the queue running and
                // does not call onComplete.
                if (queue.queuedCount == 0 && queue.executingCount == 0) {
                    onComplete.invoke();
                    TtsQueue ttsQueue2 = ttsQueue;
                    if (ttsQueue2 != null) {
                        ttsQueue2.channel.cancel((java.util.concurrent.CancellationException) null);
                    }
                    TtsQueue ttsQueue3 = ttsQueue;
                    if (ttsQueue3 != null) {
                        ttsQueue3.job.cancel((java.util.concurrent.CancellationException) null);
                        ttsQueue3.channel.close(null);
                    }
                }
            }
        }
    }
}
