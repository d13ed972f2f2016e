/*
 * Contract that turns a recognition config and a listener into a Dispatcher.
 */
package app.intent;

public interface IntentHandler {
    Dispatcher handle(IntentRecognitionConfig intent, RecognitionListener listener);
}
