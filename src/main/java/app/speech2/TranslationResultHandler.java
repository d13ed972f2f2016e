/*
 * Forwards each Speech SDK translation event to a new TranslationKeyResultCoroutine launched on
 * the interpreter's work scope, together with a KeyResult. launch returns at once, so the SDK's
 * event thread does not wait for the callbacks. The stream, KeyResult and three callbacks are
 * captured when the handler is built and shared by every coroutine it starts.
 */
package app.speech2;

import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class TranslationResultHandler implements EventHandler {
    public final SimultaneousInterpreter interpreter;
    public final kotlin.jvm.functions.Function4 onRecognizing;
    public final SimultaneousInterpretationStreamtrans stream;
    public final KeyResult keyResult;
    public final kotlin.jvm.functions.Function5 onRecognized;
    public final kotlin.jvm.functions.Function4 onCanceled;

    public TranslationResultHandler(SimultaneousInterpreter simultaneousInterpreter, kotlin.jvm.functions.Function4 eventCallback, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans, KeyResult keyResult, kotlin.jvm.functions.Function5 translationCallback2, kotlin.jvm.functions.Function4 eventCallback2) {
        this.interpreter = simultaneousInterpreter;
        this.onRecognizing = eventCallback;
        this.stream = simultaneousInterpretationStreamtrans;
        this.keyResult = keyResult;
        this.onRecognized = translationCallback2;
        this.onCanceled = eventCallback2;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        TranslationRecognitionEventArgs args = (TranslationRecognitionEventArgs) obj2;
        SimultaneousInterpreter interpreter = this.interpreter;

        // A separate coroutine is started per event, so results may complete out of order unless
        // the work scope runs them one at a time; the trailing null is the continuation, which
        // launch provides.
        kotlinx.coroutines.BuildersKt.launch(interpreter.getWorkScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new TranslationKeyResultCoroutine(args, interpreter, this.onRecognizing, this.stream, this.keyResult, this.onRecognized, this.onCanceled, null));
    }
}
