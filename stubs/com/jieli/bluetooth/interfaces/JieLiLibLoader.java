// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.interfaces;

public interface JieLiLibLoader {
    void loadLibrary(String name);
}
