package app.glass;

import app.glass.sdk.CommandCallback2;
import app.glass.sdk.EarbudsAudio;

/**
 * The send result of an ANC mode frame. Once the device has taken the frame, the pending call
 * waits in EarbudsAudio.cache for the device's ANC report (CustomCmdParser
 * .handleScreenHealthAncResponse); a failed send ends the call.
 */
public final class AncModeRequest implements CommandCallback2 {
    public AncModeDebouncer callback;
    public int mode;

    @Override
    public void onSuccess() {
        EarbudsAudio audio = EarbudsAudio.getInstance();
        synchronized (audio.spatializer) {
            audio.cache = callback;
        }
    }

    @Override
    public void onError(String message) {
        EarbudsAudio.completeOnce(callback, message);
    }
}
