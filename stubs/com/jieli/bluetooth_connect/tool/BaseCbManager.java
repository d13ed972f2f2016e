// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.tool;

public class BaseCbManager {
    public interface CallbackImpl {
        void onCallback(Object callback);
    }
}
