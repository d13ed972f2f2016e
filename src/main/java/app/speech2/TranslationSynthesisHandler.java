/*
 * Moves each Speech SDK translation synthesis event off the SDK's event thread by launching a
 * TranslationSynthesisCoroutine on the interpreter's work scope. The callback and stream are
 * captured at construction and passed to every coroutine started.
 */
package app.speech2;

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class TranslationSynthesisHandler implements EventHandler {
    public final SimultaneousInterpreter interpreter;
    public final kotlin.jvm.functions.Function4 onSynthesis;
    public final SimultaneousInterpretationStreamtrans stream;

    public TranslationSynthesisHandler(SimultaneousInterpreter simultaneousInterpreter, kotlin.jvm.functions.Function4 eventCallback, SimultaneousInterpretationStreamtrans simultaneousInterpretationStreamtrans) {
        this.interpreter = simultaneousInterpreter;
        this.onSynthesis = eventCallback;
        this.stream = simultaneousInterpretationStreamtrans;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        TranslationSynthesisEventArgs args = (TranslationSynthesisEventArgs) obj2;
        SimultaneousInterpreter interpreter = this.interpreter;

        // launch returns without waiting, so synthesis events may be handled concurrently and in
        // any order the work scope allows.
        kotlinx.coroutines.BuildersKt.launch(interpreter.getWorkScope(), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new TranslationSynthesisCoroutine(args, this.onSynthesis, this.stream, interpreter, null));
    }
}
