/*
 * Forwards speech recognizer events to a SpeechTranslationTask. Type 0 handles interim
 * (recognizing) text, and any other type handles final recognized text. Each non-empty text is
 * packed by buildResultJson with status "1" or "0" and the task's current segmentIndex. The result
 * is then passed to handleAsrResult, which parses it back.
 */
package speech.recognition;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class RecognitionEventHandler implements EventHandler {

    /**
     * startRecognizer registers 0 for the recognizing event and 1 for the recognized event; every
     * nonzero value takes the final-result branch.
     */
    public final int type;

    public final SpeechTranslationTask task;


    public RecognitionEventHandler(SpeechTranslationTask task, int type) {
        this.type = type;
        this.task = task;
    }

    @Override
    public final void onEvent(Object obj, Object obj2) {
        SpeechRecognitionEventArgs eventArgs = (SpeechRecognitionEventArgs) obj2;
        switch (this.type) {
            case 0:
                String recognizingText = eventArgs.getResult().getText();
                // Null or empty interim text produces no result.
                if (recognizingText != null && recognizingText.length() != 0) {
                    // 中间结果：status 标记为 "1"
                    long offset = eventArgs.getResult().getOffset().longValue();
                    long duration = eventArgs.getResult().getDuration().longValue();
                    String json = SpeechTranslationTask.buildResultJson(recognizingText, "1", this.task.segmentIndex,
                            offset, duration);
                    this.task.handleAsrResult(json);
                }
                return;

            default:
                // Only RecognizedSpeech results are forwarded. Other reasons, such as NoMatch, are
                // dropped without notice.
                if (eventArgs.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String recognizedText = eventArgs.getResult().getText();
                    if (recognizedText != null && recognizedText.length() != 0) {
                        // 最终结果：status 标记为 "0"
                        long offset = eventArgs.getResult().getOffset().longValue();
                        long duration = eventArgs.getResult().getDuration().longValue();
                        // The index is read when the event arrives; handleAsrResult later uses the
                        // task's field rather than this JSON value.
                        String json = SpeechTranslationTask.buildResultJson(recognizedText, "0", this.task.segmentIndex,
                                offset, duration);
                        this.task.handleAsrResult(json);
                    }
                }
                return;
        }
    }
}
