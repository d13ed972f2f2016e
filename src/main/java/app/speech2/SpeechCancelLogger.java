/*
 * Logs Speech SDK cancellation and session events and passes nothing on to callers, with the event
 * type chosen by the kind given at construction. Kind 0 logs a translation cancellation's result
 * reason, then its error details, code and reason. Kind 2 logs a recognition cancellation's code,
 * reason and details. Kind 1 accepts a synthesis event without acting on it, and any other kind
 * logs that the recognition session stopped.
 */
package app.speech2;

import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.RecognitionResult;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class SpeechCancelLogger implements EventHandler {
    public final int kind;

    public SpeechCancelLogger(int i) {
        this.kind = i;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        String str;
        switch (this.kind) {
            case 0:
                TranslationRecognitionEventArgs eventArgs = (TranslationRecognitionCanceledEventArgs) obj2;
                // str becomes the reason name, or an empty string when the result has no reason,
                // or null when there is no result, which the log then prints as null.
                RecognitionResult result = eventArgs.getResult();
                if (result != null) {
                    ResultReason reason = result.getReason();
                    if (reason != null) {
                        str = reason.name();
                    } else {
                        str = null;
                    }
                    if (str == null) {
                        str = "";
                    }
                } else {
                    str = null;
                }
                com.daltenix.eyeEar.utils.SdkLog.log(3, "startSimultaneousInterpretationByStream: canceled reason=" + str, null);
                // fromResult reads the error code, reason and details recorded on the canceled
                // result.
                CancellationDetails details = CancellationDetails.fromResult(eventArgs.getResult());
                // Details are logged before the code and reason here, the reverse of the order
                // used by the kind 2 branch.
                com.daltenix.eyeEar.utils.SdkLog.log(3, "cancelDetail = " + details.getErrorDetails() + "， errorCode = " + details.getErrorCode() + ", errorReason = " + details.getReason(), null);
                eventArgs.getResult().getReason().toString();
                return;
            case 1:
                TranslationSynthesisEventArgs eventArgs2 = (TranslationSynthesisEventArgs) obj2;
                return;
            case 2:
                SpeechRecognitionCanceledEventArgs eventArgs3 = (SpeechRecognitionCanceledEventArgs) obj2;
                // Only the canceled recognition result is read; no callback is told about the
                // cancellation.
                CancellationDetails CancellationDetails_fromResult = CancellationDetails.fromResult(eventArgs3.getResult());
                com.daltenix.eyeEar.utils.SdkLog.log(3, "MS SDK ASR canceled: code=" + CancellationDetails_fromResult.getErrorCode() + ", reason=" + CancellationDetails_fromResult.getReason() + ", detail=" + CancellationDetails_fromResult.getErrorDetails(), null);
                return;
            default:
                // The session arguments are cast but not read; only the fixed message is logged.
                SessionEventArgs eventArgs4 = (SessionEventArgs) obj2;
                com.daltenix.eyeEar.utils.SdkLog.log(3, "MS SDK ASR sessionStopped", null);
                return;
        }
    }
}
