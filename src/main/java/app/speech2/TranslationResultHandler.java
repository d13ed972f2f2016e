package app.speech2;

import com.daltenix.eyeEar.data.KeyResult;
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

/**
 * Like TranslationRecognizedHandler, but it also hands keyResult on. Each event launches a
 * TranslationKeyResultCoroutine on the interpreter's ioScope.
 */
public final class TranslationResultHandler implements EventHandler {
    public final SimultaneousInterpreter interpreter;
    public final V3.e_2 onRecognizing;
    public final SimultaneousInterpretationStreamtrans stream;
    public final KeyResult keyResult;
    public final V3.f_2 onRecognized;
    public final V3.e_2 onCanceled;

    public TranslationResultHandler(SimultaneousInterpreter simultaneousInterpreter, V3.e_2 eventCallback, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans, KeyResult keyResult, V3.f_2 translationCallback2, V3.e_2 eventCallback2) {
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

        // The argument order differs from this constructor: interpreter comes second, right after
        // args.
        n5.v_2.l(interpreter.ioScope, null, new TranslationKeyResultCoroutine(args, interpreter, this.onRecognizing, this.stream, this.keyResult, this.onRecognized, this.onCanceled, null), 3);
    }
}
