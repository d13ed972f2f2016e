/*
 * translateSpeech starts recognition and reacts in callbacks: the first final result is stored,
 * its segments are joined into one string, and that text goes to the translation provider along
 * with a NativeHostAudio built from the same flag and references. handleEvent synthesises speech
 * from a translation result, and handleError reports failures. handleError and onAudio both flip
 * one completed flag with compareAndSet and report only when they win. So, of these two paths,
 * only the first reaches the listener.
 */
package app.speechtranslate;

import ai.obdanix.live.SpeechTranslationConfig2;
import ai.obdanix.live.SpeechTranslationListener;
import ai.obdanix.live.SpeechTranslationResult;
import ai.obdanix.protocol.AudioChunk2;
import ai.obdanix.protocol.AudioSequence;
import ai.obdanix.protocol.SpeechSynthesisRequest;
import ai.obdanix.protocol.TranscriptSegment;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.Translation;
import ai.obdanix.protocol.TranslationResult;
import app.speech.NativeHostAudio;
import http.FunctionAdapter;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import sdk.api.RecognitionApi;
import sdk.api.RecognitionCallback;
import sdk.api.SynthesisListener;
import sdk.api.SynthesisProvider;
import sdk.api.VoiceProvider;

/**
 * One-shot speech translation: the request's audio is recognised, the final text translated
 * (NativeHostAudio kind 3 listens to the translation) and the best translation synthesised. The
 * listener hears each step, then one result or one error.
 */
public final class TextApi {
    private final RecognitionApi recognitionApi;
    private final VoiceProvider translationApi;
    private final SynthesisProvider synthesisApi;

    /**
     * A null collaborator fails here with a NullPointerException that names it, not later inside a
     * callback.
     */
    public TextApi(RecognitionApi recognitionApi, VoiceProvider translationApi, SynthesisProvider synthesisApi) {
        this.recognitionApi = Objects.requireNonNull(recognitionApi, "recognitionApi cannot be null");
        this.translationApi = Objects.requireNonNull(translationApi, "translationApi cannot be null");
        this.synthesisApi = Objects.requireNonNull(synthesisApi, "synthesisApi cannot be null");
    }

    /**
     * The three locals are per-request state that the recognition callback, the NativeHostAudio
     * and handleEvent share.
     */
    public void translateSpeech(SpeechTranslationConfig2 request, SpeechTranslationListener listener) {
        Objects.requireNonNull(request, "request cannot be null");
        Objects.requireNonNull(listener, "listener cannot be null");
        // Turns true at most once, on the first error or the first synthesised audio chunk; after
        // that the update callbacks stay silent.
        AtomicBoolean completed = new AtomicBoolean(false);
        // Holds only the first final result; the compareAndSet from null rejects any later one, so
        // a repeated final result cannot start a second translation.
        AtomicReference<TranscriptionResult2> recognition = new AtomicReference<>();
        AtomicReference<TranslationResult> translation = new AtomicReference<>();
        // Inside the anonymous callback, this is the callback itself, so the outer instance is
        // captured here.
        TextApi api = this;
        try {
            recognitionApi.recognize(request.getRecognitionConfig(), request.getAudioData(), new RecognitionCallback() {
                /** One-shot recognition answers here with a finished result; unfinished ones are updates. */
                @Override
                public void onResult(TranscriptionResult2 result) {
                    // A finished result that arrives as an update goes through onFinalResult, so
                    // it gets the same duplicate and completion checks.
                    if (result.isFinished()) {
                        onFinalResult(result);
                    } else if (!completed.get()) {
                        listener.onRecognitionUpdate(result);
                    }
                }

                @Override
                public void onFinalResult(TranscriptionResult2 result) {
                    // Returns when the request has already ended, or when another final result was
                    // stored first.
                    if (completed.get() || !recognition.compareAndSet(null, result)) {
                        return;
                    }
                    listener.onRecognition(result);
                    // Segments are joined with single spaces, with none before the first: "hello"
                    // and "world" become "hello world".
                    StringBuilder text = new StringBuilder();
                    for (TranscriptSegment segment : result.getSegments()) {
                        if (text.length() > 0) text.append(' ');
                        text.append(segment.getText());
                    }
                    // With no segments, or only blank ones, the request ends in an error, even
                    // though onRecognition has already been called.
                    if (text.toString().trim().isEmpty()) {
                        handleError(api, completed, listener, new IllegalStateException("Recognition result did not contain any text"));
                        return;
                    }
                    // The trimmed text is translated from the request's source language to its
                    // target language.
                    translationApi.open(new Translation(text.toString().trim(), request.getSourceLanguage(), request.getTargetLanguage()),
                            new NativeHostAudio(api, completed, translation, listener, request, recognition, 3));
                }

                @Override
                public void onError(Throwable error) {
                    handleError(api, completed, listener, error);
                }
            });
        } catch (Throwable error) {
            // A synchronous failure of recognize goes through the same single-outcome error path
            // as a callback error.
            handleError(this, completed, listener, error);
        }
    }

    /**
     * Synthesises the best alternative of the translation, with the request built as
     * SpeechTranslator builds it; its audio completes the request.
     */
    public static void handleEvent(TextApi api, SpeechTranslationConfig2 request, TranslationResult result, SpeechTranslationListener listener,
                                   AtomicBoolean completed, AtomicReference recognition, AtomicReference translation) {
        // The alternative with the greatest key under FunctionAdapter(5) is kept, and
        // FunctionAdapter(6) maps it to the text. An empty alternatives list, or a null mapped
        // value, yields null.
        String text = (String) result.getAlternatives().stream().max(Comparator.comparing(new FunctionAdapter(5))).map(new FunctionAdapter(6)).orElse(null);
        if (text == null || text.trim().isEmpty()) {
            handleError(api, completed, listener, new IllegalStateException("Translation result did not contain any text"));
            return;
        }
        try {
            // The model comes from the recognition config; every other field comes straight from
            // the request.
            api.synthesisApi.open(new SpeechSynthesisRequest(text, request.getTargetLanguage(), request.getSpeed(), request.getVolume(),
                    request.getSynthesisFormat(), request.getVoiceName(), request.getDetectionMode(), request.getVoiceStyle(),
                    request.getRecognitionConfig().getModel()), new SynthesisListener() {
                @Override
                public void onSynthesisStart(AudioChunk2 header) {
                    // The synthesis header is passed on as a translation update only while the
                    // request is still open.
                    if (!completed.get()) listener.onTranslationUpdate(header);
                }

                @Override
                public void onAudio(AudioSequence chunk) {
                    // Only the first audio chunk completes the request; later chunks, or chunks
                    // after an error, are dropped.
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    listener.onSynthesis(chunk);
                    // The result combines the stored recognition, whatever the translation
                    // reference holds, and this first chunk.
                    listener.onResult(new SpeechTranslationResult((TranscriptionResult2) recognition.get(), (TranslationResult) translation.get(), chunk));
                }

                @Override
                public void onError(Throwable error) {
                    handleError(api, completed, listener, error);
                }
            });
        } catch (Throwable error) {
            // A synchronous failure of open ends the request the same way a listener error does.
            handleError(api, completed, listener, error);
        }
    }

    /** Only the first error or result reaches the listener. */
    public static void handleError(TextApi api, AtomicBoolean completed, SpeechTranslationListener listener, Throwable error) {
        // Only the first caller wins: a synthesis error that arrives after the result was
        // delivered is dropped.
        if (completed.compareAndSet(false, true)) {
            listener.onError(error);
        }
    }
}
