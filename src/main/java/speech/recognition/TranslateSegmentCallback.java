/*
 * Receives the translated text for one recognized segment and turns it into results for the task's
 * callbacks. An accepted translation becomes a one-entry map from target language to text. It also
 * becomes a JSON record with the original text, reason, timing, channel and a fresh resultId. Both
 * go to onTranslationJson and onTranslation with the segment index. For final segments, it also
 * queues text-to-speech for the translation and reports its character count against the task's
 * ttsStreamId.
 */
package speech.recognition;

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.daltenix.eyeEar.data.TtsOverseaTask;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;



import app.logging2.ReportCache;
import app.logging2.ReportFinisher;

import app.speech2.TtsQueue;

public final class TranslateSegmentCallback extends Lambda implements Function1 {

    public final String targetLanguage;

    public final SpeechTranslationTask task;

    public final String originalText;

    /**
     * "TranslatingSpeech" for interim text or "TranslatedSpeech" for final text; it is passed as
     * the first argument to both result callbacks.
     */
    public final String reason;

    public final long offset;

    public final long duration;

    public final int channel;

    /**
     * The segment number chosen in handleAsrResult when the translation was requested.
     */
    public final int index;

    /**
     * Only final segments start text-to-speech and send the character-count report.
     */
    public final boolean isFinal;


    public TranslateSegmentCallback(String targetLanguage, SpeechTranslationTask task, String originalText,
                                    String reason, long offset, long duration, int channel, int index, boolean isFinal) {
        super(1);
        this.targetLanguage = targetLanguage;
        this.task = task;
        this.originalText = originalText;
        this.reason = reason;
        this.offset = offset;
        this.duration = duration;
        this.channel = channel;
        this.index = index;
        this.isFinal = isFinal;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "translatedText");
        // This is a case-sensitive substring test on the whole text, so any translation containing
        // "error", even inside a real sentence, is logged and dropped.
        if (!kotlin.text.StringsKt.isBlank(str) && !str.contains("error")) {
            String str2 = this.targetLanguage;
            Map translations = MapsKt.mapOf(new Pair(str2, str));
            String uuid = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
            // A new identifier for every call, so interim and final results of the same segment
            // have different resultIds.
            String resultId = uuid.replace("-", "");
            JsonObject jsonObject = new JsonObject();
            JsonObject translationsJson = new JsonObject();
            // Copies the single entry into a nested object, for example
            // "translations":{"<target>":"Hello"}.
            for (Map.Entry entry : (Set<Map.Entry>) translations.entrySet()) {
                translationsJson.addProperty((String) entry.getKey(), (String) entry.getValue());
            }
            jsonObject.add("translations", translationsJson);
            jsonObject.addProperty("channel", Integer.valueOf(this.channel));
            jsonObject.addProperty("duration", Long.valueOf(this.duration));
            jsonObject.addProperty("offset", Long.valueOf(this.offset));
            String str3 = this.reason;
            jsonObject.addProperty("reason", str3);
            jsonObject.addProperty("resultId", resultId);
            String str4 = this.originalText;
            jsonObject.addProperty("text", str4);
            String string = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(string, "JsonObject().apply {\n   \u2026ext)\n        }.toString()");
            // Both callbacks get the same reason and index; the JSON callback gets the serialized
            // record, and the other gets the map and the original text.
            this.task.onTranslationJson.invoke(str3, string, this.task.taskId, Integer.valueOf(this.index));
            this.task.onTranslation.invoke(str3, translations, this.task.taskId, Integer.valueOf(this.index), str4);
            if (this.isFinal) {
                com.daltenix.eyeEar.utils.SdkLog.log(3, "开始tts", null);
                SimultaneousInterpretationStreamtrans streamtrans = this.task.streamConfig;
                com.daltenix.eyeEar.utils.SdkLog.log(3, "tts语言：" + streamtrans.getTo(), null);
                TtsQueue ttsQueue = this.task.ttsQueue;
                // The queue is null when initTtsSession returned early, and then text-to-speech is
                // skipped.
                if (ttsQueue != null) {
                    String srcStr = streamtrans.getTo();
                    // The task carries the target language, the translated text, the taskId, the
                    // segment index and the onTtsResult callback.
                    ttsQueue.enqueue(new TtsOverseaTask(srcStr, str, this.task.taskId, this.index, this.task.onTtsResult));
                }
                SpeechTranslationTask speechTranslationTask = this.task;
                // Read when this callback runs, so it is the report id of the most recent final
                // segment at that time; it falls back to an empty string.
                String streamTaskId = speechTranslationTask.ttsStreamId;
                if (streamTaskId == null) {
                    streamTaskId = "";
                }
                kotlinx.coroutines.BuildersKt.launch(ReportCache.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new
                        ReportFinisher(streamTaskId, null, Integer.valueOf(str.length()), null));
            }
        } else {
            com.daltenix.eyeEar.utils.SdkLog.log(3, "translateByMicrosoft failed: ".concat(str), null);
        }
        return Unit.INSTANCE;
    }
}
