/*
 * Delivers one translation recognition event to two callbacks, in a fixed order. First a
 * four-argument callback gets the result's reason name, the result as JSON, the stream's qid and
 * the interpreter's event count. Then a five-argument callback gets the reason name, the map of
 * translations, the qid, the event count and the recognized text. A null qid becomes an empty
 * string in both calls, and invoke runs a fresh copy from create without suspending.
 */
package app.speech2;

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;

import java.util.Map;

public final class TranslationResultCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final TranslationRecognitionEventArgs eventArgs;
    public final kotlin.jvm.functions.Function4 onResult;
    public final SimultaneousInterpretationStreamtrans stream;
    public final SimultaneousInterpreter interpreter;
    public final kotlin.jvm.functions.Function5 onTranslation;

    /**
     * Takes the continuation first and the event arguments last, an order unlike the field order;
     * create passes its values in the same order.
     */
    public TranslationResultCoroutine(kotlin.coroutines.Continuation continuation, SimultaneousInterpreter simultaneousInterpreter, kotlin.jvm.functions.Function4 eventCallback, kotlin.jvm.functions.Function5 translationCallback2, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans, TranslationRecognitionEventArgs translationRecognitionEventArgs) {
        super(2, continuation);
        this.eventArgs = translationRecognitionEventArgs;
        this.onResult = eventCallback;
        this.stream = simultaneousInterpretationStreamtrans;
        this.interpreter = simultaneousInterpreter;
        this.onTranslation = translationCallback2;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        SimultaneousInterpreter simultaneousInterpreter = this.interpreter;
        kotlin.jvm.functions.Function5 translationCallback2 = this.onTranslation;
        return new TranslationResultCoroutine(continuation, simultaneousInterpreter, this.onResult, translationCallback2, this.stream, this.eventArgs);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TranslationResultCoroutine p = (TranslationResultCoroutine) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        p.invokeSuspend(unit);
        // No suspension point exists, so the result of invokeSuspend is dropped and Unit is
        // returned.
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSingletons = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resumption throws here, before either callback runs.
        kotlin.ResultKt.throwOnFailure(obj);
        TranslationRecognitionEventArgs args = this.eventArgs;
        // The result and its reason must both be non-null; otherwise this line throws before
        // either callback is called.
        String name = ((TranslationRecognitionEventArgs) args).getResult().getReason().name();
        String json = com.daltenix.eyeEar.utils.JsonUtils.toJson(((TranslationRecognitionEventArgs) args).getResult());
        String qid = this.stream.getQid();
        // With qid null, the first callback receives an empty string in the third position instead
        // of null.
        if (qid == null) {
            qid = "";
        }
        // The event count is read again for each callback, so the two calls can see different
        // counts if it changes in between.
        this.onResult.invoke(name, json, qid, new Integer(this.interpreter.getEventCount()));
        Map<String, String> translations = ((TranslationRecognitionEventArgs) args).getResult().getTranslations();
        // The qid is read again rather than reused, so a change between the two calls shows up in
        // the second one.
        String qid2 = this.stream.getQid();
        this.onTranslation.invoke(name, translations, qid2 != null ? qid2 : "", new Integer(this.interpreter.getEventCount()), ((TranslationRecognitionEventArgs) args).getResult().getText());
        return kotlin.Unit.INSTANCE;
    }
}
