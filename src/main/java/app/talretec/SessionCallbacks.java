/*
 * Abstract sink for session-id changes and numbered error reports.
 */
package app.talretec;

public abstract class SessionCallbacks {
    public abstract void notifySessionChanged(SessionRef sessionRef);

    public abstract void notifyError(int code, String message);
}
