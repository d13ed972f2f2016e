// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.impl.callback;

public class BaseCbManager {
    public interface CallbackImpl {
        void onCallback(Object callback);
    }
}
