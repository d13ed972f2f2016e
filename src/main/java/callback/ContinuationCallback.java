package callback;

import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;
import app.translate.session.ActiveRequest;
import app.translate.session.RecognizedSegment;
import app.translate.session.SpeechTranslator;
import sdk.api.RecognitionCallback;
import sdk.api.VoiceListener;

/**
 * The two callbacks of SpeechTranslator's chain. Kind 27 listens to recognition: a partial result
 * goes to the listener as an update, a final one is queued as the next segment and processing
 * continues. Any other kind (28) takes the translation of one segment and hands it on to speech
 * synthesis. Errors of either fail the whole request.
 */
public final class ContinuationCallback implements RecognitionCallback, VoiceListener {
    public final SpeechTranslator translator;
    public final ActiveRequest state;
    public final Object target;
    public final int kind;
    public final boolean flag;

    public ContinuationCallback(SpeechTranslator translator, ActiveRequest state, Object target, int kind, boolean flag) {
        this.translator = translator;
        this.state = state;
        this.target = target;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void onResult(TranscriptionResult2 result) {
        if (state.terminated.get()) {
            return;
        }
        state.callback.onRecognitionUpdate(state.pendingCount.get(), result);
    }

    @Override
    public void onFinalResult(TranscriptionResult2 result) {
        if (state.terminated.get()) {
            return;
        }
        int sequence = state.pendingCount.getAndIncrement();
        state.callback.onRecognition(result);
        state.pending.add(new RecognizedSegment(sequence, result));
        SpeechTranslator.continueProcessing(translator, state);
    }

    @Override
    public void onVoices(TranslationResult response) {
        RecognizedSegment segment = (RecognizedSegment) target;
        if (state.terminated.get()) {
            state.processing.set(false);
            return;
        }
        state.callback.onTranslation(segment.sequence, response);
        SpeechTranslator.continueWithTranslation(response, state, segment, translator);
    }

    @Override
    public void onError(Throwable error) {
        state.fail(error);
    }
}
