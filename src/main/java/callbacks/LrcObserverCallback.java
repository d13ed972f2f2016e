/*
 * Carries a single path string to lrc read observers from either callback interface. onCallback
 * passes it with the observer to LrcReadObserverCbManager.a, and onPost passes it to
 * LrcReadObserverHelper.a. There is no kind switch, so each route has exactly one target.
 */
package callbacks;

import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.filebrowse.callback.LrcReadObserverCbManager;
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver;
import com.jieli.jl_filebrowse.tool.LrcReadObserverHelper;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;

public final class LrcObserverCallback implements CbBasicHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {
    public final String path;

    public LrcObserverCallback(String str) {
        this.path = str;
    }

    @Override
    public void onCallback(Object o) {
        LrcReadObserverCbManager.a(this.path, (LrcReadObserver) o);
    }

    @Override
    public void onPost(Object o) {
        LrcReadObserverHelper.a(this.path, (com.jieli.jl_filebrowse.interfaces.lrc.LrcReadObserver) o);
    }
}
