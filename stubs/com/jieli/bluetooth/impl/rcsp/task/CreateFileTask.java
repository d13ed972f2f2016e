// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl.rcsp.task;

/** Creates a file on the device; the method the SDK posts on timeout fails it. */
public class CreateFileTask extends TaskBase {
    public static final int ERR_TIMEOUT = 12295;

    /** The device did not answer in time. */
    public void e() {
        a(ERR_TIMEOUT, "Create file timeout");
    }
}
