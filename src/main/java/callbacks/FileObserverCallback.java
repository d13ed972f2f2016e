/*
 * Adapter that carries a kind code and a boolean to listeners of three callback interfaces. invoke
 * delivers the flag to a PlayerListener. onCallback and onPost pass it with the observer to static
 * helpers chosen by kind, with the a and b choices the reverse of FileListCallback's.
 */
package callbacks;

import app.media.PlayerListener;

import androidx.media3.common.util.ListenerSet;

import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.filebrowse.callback.FileObserverCbManager;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.jl_filebrowse.tool.FileObserverHelper;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class FileObserverCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl, ListenerSet.Event {
    public final int kind;
    public final boolean enabled;

    public FileObserverCallback(int kind, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public void invoke(Object o) {
        // Kind 4 and every unlisted kind both report the flag as skip-silence enabled; only kind 5
        // reports it as the playing state.
        switch (this.kind) {
            case 4:
                boolean skipSilenceEnabledChanged = this.enabled;
                ((PlayerListener) o).onSkipSilenceEnabledChanged(skipSilenceEnabledChanged);
                break;
            case 5:
                boolean isPlayingChanged = this.enabled;
                ((PlayerListener) o).onIsPlayingChanged(isPlayingChanged);
                break;
            default:
                boolean onSkipSilenceEnabledChanged = this.enabled;
                ((PlayerListener) o).onSkipSilenceEnabledChanged(onSkipSilenceEnabledChanged);
                break;
        }
    }

    @Override
    public void onCallback(Object o) {
        // Kind 0 selects FileObserverCbManager.b, and any other kind selects a.
        switch (this.kind) {
            case 0:
                FileObserverCbManager.b(this.enabled, (FileObserver) o);
                break;
            default:
                FileObserverCbManager.a(this.enabled, (FileObserver) o);
                break;
        }
    }

    @Override
    public void onPost(Object o) {
        // Kind 2 selects FileObserverHelper.a, and all other kinds select b.
        switch (this.kind) {
            case 2:
                FileObserverHelper.a(this.enabled, (com.jieli.jl_filebrowse.interfaces.FileObserver) o);
                break;
            default:
                FileObserverHelper.b(this.enabled, (com.jieli.jl_filebrowse.interfaces.FileObserver) o);
                break;
        }
    }
}
