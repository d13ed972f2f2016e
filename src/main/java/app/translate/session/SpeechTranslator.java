/*
 * Chains speech recognition, text translation and speech synthesis for one request. start opens a
 * recognition session with a callback bound to a fresh ActiveRequest. processNext takes one queued
 * segment at a time, guarded by the processing flag; translateSegment sends its joined text for
 * translation, and synthesizeText turns the best translation into a synthesis request. Blank
 * recognized text is skipped, while a blank translation fails the request.
 */
package app.translate.session;

import sdk.api.AudioStream;
import sdk.api.RecognitionApi;
import sdk.api.SynthesisProvider;
import sdk.api.VoiceProvider;
import callback.ContinuationCallback;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.FlagSupplier;
import gallery.saver.GallerySaverHandler;
import http.FunctionAdapter;
import ai.obdanix.live.GuardedAudioStream;
import ai.obdanix.live.InterpretationListener;
import ai.obdanix.live.RealtimeApi;
import ai.obdanix.live.SimultaneousConfig;
import app.logging.TaggedLogger;
import ai.obdanix.protocol.AudioSpec;
import ai.obdanix.protocol.LanguageCode;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.Translation;
import ai.obdanix.protocol.TranslationResult;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.ErrorStream;

import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * STT + MT + TTS orchestration.
 */
public final class SpeechTranslator implements RealtimeApi {
    private final TaggedLogger log = TaggedLogger.forClass(SpeechTranslator.class);
    private final RecognitionApi recognitionApi;
    private final VoiceProvider translationApi;
    private final SynthesisProvider synthesisApi;

    /**
     * All three services are required; a null fails here with NullPointerException rather than
     * partway through a request.
     */
    public SpeechTranslator(RecognitionApi recognitionApi, VoiceProvider translationApi, SynthesisProvider synthesisApi) {
        this.recognitionApi = Objects.requireNonNull(recognitionApi, "recognitionApi cannot be null");
        this.translationApi = Objects.requireNonNull(translationApi, "translationApi cannot be null");
        this.synthesisApi = Objects.requireNonNull(synthesisApi, "synthesisApi cannot be null");
    }

    /** Static entry point for {@link #processNext}. */
    public static void continueProcessing(SpeechTranslator translator, ActiveRequest state) {
        translator.processNext(state);
    }

    /** Static entry point for {@link #synthesizeText}. */
    public static void continueWithTranslation(TranslationResult result, ActiveRequest state, RecognizedSegment segment, SpeechTranslator translator) {
        translator.synthesizeText(segment, result, state);
    }

    /**
     * Picks the alternative ranked highest by the key FunctionAdapter(5) extracts and maps it
     * through FunctionAdapter(6); an empty alternatives list gives null, which synthesizeText
     * treats as no text.
     */
    private String selectBestText(TranslationResult result) {
        return (String) result.getAlternatives().stream().max(Comparator.comparing(new FunctionAdapter(5))).map(new FunctionAdapter(6)).orElse(null);
    }

    /**
     * Joins segment texts with single spaces and trims the ends; e.g. "hello" and "world" give
     * "hello world", and no segments give an empty string.
     */
    private String joinText(TranscriptionResult2 recognition) {
        StringBuilder builder = new StringBuilder();
        for (TranscriptSegment t : recognition.getSegments()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(t.getText());
        }
        return builder.toString().trim();
    }

    /**
     * Runs at most one segment at a time: only the caller whose compareAndSet flips processing
     * from false proceeds, and others return at once while it is set.
     */
    private void processNext(ActiveRequest state) {
        AtomicBoolean terminated = state.terminated;
        AtomicBoolean processing = state.processing;
        if (terminated.get() || !processing.compareAndSet(false, true)) {
            return;
        }
        RecognizedSegment segment = state.pending.poll();
        if (segment == null) {
            // Releasing the flag before checkCompletion matters, since completion is reported only
            // while nothing is processing.
            processing.set(false);
            state.checkCompletion();
            return;
        }
        translateSegment(segment, state);
    }

    /**
     * Scans code points for any non-whitespace character; null or blank text falls through to
     * fail, otherwise one synthesis request is built from the config and the method returns.
     */
    private void synthesizeText(RecognizedSegment recognizedSegment, TranslationResult result, ActiveRequest state) {
        String selectedText = selectBestText(result);
        if (selectedText != null) {
            int length = selectedText.length();
            int i = 0;
            while (i < length) {
                int codePoint = selectedText.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    SimultaneousConfig config = state.request;
                    LanguageCode targetLanguage = config.getTargetLanguage();
                    float speed = config.getSpeed();
                    float volume = config.getVolume();
                    AudioSpec format = config.getSynthesisFormat();
                    String voiceName = config.getVoiceName();
                    String detectionMode = config.getDetectionMode();
                    String voiceStyle = config.getVoiceStyle();
                    String sampleRateHz = config.getRecognitionConfig().getModel();
                    SpeechSynthesisRequest synthesisRequest = new SpeechSynthesisRequest(selectedText, targetLanguage, speed, volume, format, voiceName, detectionMode, voiceStyle, sampleRateHz);
                    this.synthesisApi.open(synthesisRequest, new GallerySaverHandler(result, state, recognizedSegment, this));
                    return;
                }
                i += Character.charCount(codePoint);
            }
        }
        // Ends the whole request, not just this segment, so any queued segments are dropped.
        state.fail(new IllegalStateException("Translation result did not contain any text"));
    }

    /**
     * Same blank check as synthesizeText, but blank recognition is not an error: the segment is
     * logged and skipped, and the queue moves on.
     */
    private void translateSegment(RecognizedSegment recognizedSegment, ActiveRequest state) {
        String joinedText = joinText(recognizedSegment.recognition);
        if (joinedText != null) {
            int length = joinedText.length();
            int i = 0;
            while (i < length) {
                int codePoint = joinedText.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    Translation translation = new Translation(joinedText, state.request.getSourceLanguage(), state.request.getTargetLanguage());
                    // Translation continues asynchronously through the ContinuationCallback;
                    // processing stays set, so no other segment starts meanwhile.
                    this.translationApi.open(translation, new ContinuationCallback(this, state, recognizedSegment, 28, false));
                    return;
                }
                i += Character.charCount(codePoint);
            }
        }
        this.log.warn("Recognized text is empty for sequence " + recognizedSegment.sequence + ", skipping translation");
        // processing must be cleared first, or the following processNext would see it set and
        // return without taking the next segment.
        state.processing.set(false);
        // May fire onComplete if this was the last segment; completed keeps the later check in
        // processNext from reporting again.
        state.checkCompletion();
        processNext(state);
    }

    @Override
    public GuardedAudioStream start(SimultaneousConfig request, InterpretationListener callback) {
        AudioStream stream;
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        ActiveRequest state = new ActiveRequest(request, callback);
        try {
            // If openSession throws, the error is reported through fail and an inert ErrorStream is
            // returned, so the caller still gets a stream.
            stream = this.recognitionApi.openSession(request.getRecognitionConfig(), new ContinuationCallback(this, state, callback, 27, false));
        } catch (Throwable error) {
            state.fail(error);
            stream = new ErrorStream(3);
        }
        // Assigned after openSession returns, so a failure reported during openSession finds no
        // stream to cancel.
        state.cancellable = stream;
        // The returned stream gets a FlagSupplier over the state plus two SessionActions: mode 0
        // marks input complete and mode 1 cancels.
        return new GuardedAudioStream(stream, new FlagSupplier(1, state), new SessionAction(state, 0), new SessionAction(state, 1));
    }
}
