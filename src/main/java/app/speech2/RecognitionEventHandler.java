/*
 * Turns Speech SDK recognition events into one text value for a one-argument callback, with the
 * branch chosen by the kind given at construction. Kinds 0 to 2 pass the event's recognition
 * result serialized to JSON. Kind 3 ignores the session event and passes a fixed JSON object whose
 * reason is SessionStopped. Any other kind treats the event as a translation cancellation: it logs
 * the result and the cancellation details, then passes a text summary of the cancellation code,
 * reason and details.
 */
package app.speech2;

import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class RecognitionEventHandler implements EventHandler {
    /**
     * Values 0 to 3 have their own cases; every other value takes the translation-cancellation
     * branch.
     */
    public final int kind;
    public final kotlin.jvm.functions.Function1 callback;

    public RecognitionEventHandler(int i, kotlin.jvm.functions.Function1 function2) {
        this.kind = i;
        this.callback = function2;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        kotlin.jvm.functions.Function1 function2;
        switch (this.kind) {
            case 0:
                // The cast must match the event the handler is attached to; a mismatched kind
                // throws ClassCastException here.
                SpeechRecognitionEventArgs e = (SpeechRecognitionEventArgs) obj2;
                function2 = this.callback;
                function2.invoke(com.daltenix.eyeEar.utils.JsonUtils.toJson(e.getResult()));
                return;
            case 1:
                SpeechRecognitionCanceledEventArgs e2 = (SpeechRecognitionCanceledEventArgs) obj2;
                function2 = this.callback;
                function2.invoke(com.daltenix.eyeEar.utils.JsonUtils.toJson(e2.getResult()));
                return;
            case 2:
                SpeechRecognitionEventArgs e3 = (SpeechRecognitionEventArgs) obj2;
                function2 = this.callback;
                function2.invoke(com.daltenix.eyeEar.utils.JsonUtils.toJson(e3.getResult()));
                return;
            case 3:
                SessionEventArgs e4 = (SessionEventArgs) obj2;
                function2 = this.callback;
                // The session arguments are not read; for example, the callback receives JSON
                // holding the single pair reason to SessionStopped.
                function2.invoke(com.daltenix.eyeEar.utils.JsonUtils.toJson(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("reason", "SessionStopped"))));
                return;
            default:
                // The cast to the canceled subtype throws ClassCastException if a plain
                // translation event reaches this branch.
                TranslationRecognitionEventArgs e5 = (TranslationRecognitionCanceledEventArgs) obj2;
                TranslationRecognitionResult result = e5.getResult();
                // A null result is not serialized; string concatenation writes it as the text
                // null.
                com.daltenix.eyeEar.utils.SdkLog.log(3, "startSimultaneousInterpretationByMicrophone: canceled reason=" + (result != null ? com.daltenix.eyeEar.utils.JsonUtils.toJson(result) : null), null);
                CancellationDetails fromResult = CancellationDetails.fromResult(e5.getResult());
                // CancellationDetails.fromResult reads the error code, reason and details recorded
                // on the canceled result.
                com.daltenix.eyeEar.utils.SdkLog.log(3, "cancel SimultaneousInterpretationByMicrophone: cancelCode:" + fromResult.getErrorCode() + ", cancelReason:" + fromResult.getReason() + ", cancelDetail:" + fromResult.getErrorDetails(), null);
                // The callback receives the same text as the second log line, built again from the
                // same details.
                this.callback.invoke("cancel SimultaneousInterpretationByMicrophone: cancelCode:" + fromResult.getErrorCode() + ", cancelReason:" + fromResult.getReason() + ", cancelDetail:" + fromResult.getErrorDetails());
                return;
        }
    }
}
