// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.tool.callback;

public class CbBasicHelper {
    public interface ICallbackHandler {
        void onCallback(Object callback);
    }
}
