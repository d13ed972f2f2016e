/*
 * Caches the shared SpeechSessionManager from getShared in a static field when the class
 * initialises.
 */
package app.speech2;

public abstract class RecorderHolder {
    public static final SpeechSessionManager recorder = SpeechSessionManager.Companion.getShared();
}
