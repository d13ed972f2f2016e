/*
 * Adapter that carries a kind code and a file list to listeners of three callback interfaces.
 * invoke hands the list to PlayerListener.onCues regardless of kind. onCallback and onPost each
 * pass the list and the observer to one of two static helpers chosen by kind.
 */
package callbacks;

import app.media.PlayerListener;

import androidx.media3.common.util.ListenerSet;

import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.filebrowse.callback.FileObserverCbManager;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.jl_filebrowse.tool.FileObserverHelper;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

import java.util.List;

public final class FileListCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl, ListenerSet.Event {
    public final int kind;
    public final List files;

    public FileListCallback(int kind, List files) {
        this.kind = kind;
        this.files = files;
    }

    @Override
    public void invoke(Object o) {
        List list = this.files;
        ((PlayerListener) o).onCues(list);
    }

    @Override
    public void onCallback(Object o) {
        // Only kind 0 selects FileObserverCbManager.a; any other value, 2 included, selects b.
        switch (this.kind) {
            case 0:
                FileObserverCbManager.a(this.files, (FileObserver) o);
                break;
            default:
                FileObserverCbManager.b(this.files, (FileObserver) o);
                break;
        }
    }

    @Override
    public void onPost(Object o) {
        // Here kind 2 selects FileObserverHelper.b and every other kind selects a, so one kind
        // value can reach different methods in onCallback and onPost.
        switch (this.kind) {
            case 2:
                FileObserverHelper.b(this.files, (com.jieli.jl_filebrowse.interfaces.FileObserver) o);
                break;
            default:
                FileObserverHelper.a(this.files, (com.jieli.jl_filebrowse.interfaces.FileObserver) o);
                break;
        }
    }
}
