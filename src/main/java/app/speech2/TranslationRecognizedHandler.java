/*
 * Forwards each Speech SDK translation event to a new TranslationRecognizedCoroutine launched on
 * the interpreter's work scope. launch returns at once, so the SDK's event thread does not wait
 * for the callbacks. The stream and the three callbacks are captured when the handler is built and
 * handed unchanged to every coroutine.
 */
package app.speech2;

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class TranslationRecognizedHandler implements EventHandler {
    public final SimultaneousInterpreter interpreter;
    public final kotlin.jvm.functions.Function4 onRecognizing;
    public final SimultaneousInterpretationStreamtrans stream;
    public final kotlin.jvm.functions.Function5 onRecognized;
    public final kotlin.jvm.functions.Function4 onCanceled;

    public TranslationRecognizedHandler(SimultaneousInterpreter simultaneousInterpreter, kotlin.jvm.functions.Function4 eventCallback, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans, kotlin.jvm.functions.Function5 translationCallback2, kotlin.jvm.functions.Function4 eventCallback2) {
        this.interpreter = simultaneousInterpreter;
        this.onRecognizing = eventCallback;
        this.stream = simultaneousInterpretationStreamtrans;
        this.onRecognized = translationCallback2;
        this.onCanceled = eventCallback2;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        TranslationRecognitionEventArgs args = (TranslationRecognitionEventArgs) obj2;
        SimultaneousInterpreter interpreter = this.interpreter;

        // Each event gets its own coroutine, so two events may finish in either order unless the
        // work scope's dispatcher runs them one at a time; the null argument is the continuation,
        // which launch provides.
        kotlinx.coroutines.BuildersKt.launch(interpreter.getWorkScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new TranslationRecognizedCoroutine(args, this.onRecognizing, this.stream, interpreter, this.onRecognized, this.onCanceled, null));
    }
}
