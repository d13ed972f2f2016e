/*
 * Callback that reports either success or a failure with an error message.
 */
package app.glass.sdk;

public interface CommandCallback2 {
    void onError(String str);

    void onSuccess();
}
