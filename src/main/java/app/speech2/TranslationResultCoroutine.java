package app.speech2;

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;

import java.util.Map;

/**
 * Passes one recognition event to two callbacks in order, onResult first and then onTranslation.
 * Both get the reason name and qid.
 */
public final class TranslationResultCoroutine extends N3.i_2 implements V3.c_2 {
    public final TranslationRecognitionEventArgs eventArgs;
    public final V3.e_2 onResult;
    public final SimultaneousInterpretationStreamtrans stream;
    public final SimultaneousInterpreter interpreter;
    public final V3.f_2 onTranslation;

    /**
     * Parameter order differs from field order, so create() must keep the continuation first and
     * the event args last.
     */
    public TranslationResultCoroutine(L3.d_2 continuation, SimultaneousInterpreter simultaneousInterpreter, V3.e_2 eventCallback, V3.f_2 translationCallback2, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans, TranslationRecognitionEventArgs translationRecognitionEventArgs) {
        super(2, continuation);
        this.eventArgs = translationRecognitionEventArgs;
        this.onResult = eventCallback;
        this.stream = simultaneousInterpretationStreamtrans;
        this.interpreter = simultaneousInterpreter;
        this.onTranslation = translationCallback2;
    }

    @Override
    public final L3.d_2 create(Object obj, L3.d_2 continuation) {
        SimultaneousInterpreter simultaneousInterpreter = this.interpreter;
        V3.f_2 translationCallback2 = this.onTranslation;
        return new TranslationResultCoroutine(continuation, simultaneousInterpreter, this.onResult, translationCallback2, this.stream, this.eventArgs);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TranslationResultCoroutine p = (TranslationResultCoroutine) create((n5.t_2) obj, (L3.d_2) obj2);
        H3.p_2 unit = H3.p_2.a;
        p.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        M3.a_2 coroutineSingletons = M3.a_2.COROUTINE_SUSPENDED;
        r2.d_2.D(obj);
        TranslationRecognitionEventArgs args = this.eventArgs;
        // getResult() and its reason are read without null checks, so the event must carry a
        // result with a reason.
        String name = ((TranslationRecognitionEventArgs) args).getResult().getReason().name();
        String json = g2.e_2.c(((TranslationRecognitionEventArgs) args).getResult());
        String qid = this.stream.getQid();
        // A null qid is sent as "": a stream without a qid yields (name, json, "", count).
        if (qid == null) {
            qid = "";
        }
        // eventCount is read separately for each callback. Both calls see the same number only if
        // nothing changes it in between.
        this.onResult.invoke(name, json, qid, new Integer(this.interpreter.eventCount));
        Map<String, String> translations = ((TranslationRecognitionEventArgs) args).getResult().getTranslations();
        String qid2 = this.stream.getQid();
        this.onTranslation.invoke(name, translations, qid2 != null ? qid2 : "", new Integer(this.interpreter.eventCount), ((TranslationRecognitionEventArgs) args).getResult().getText());
        return H3.p_2.a;
    }
}
