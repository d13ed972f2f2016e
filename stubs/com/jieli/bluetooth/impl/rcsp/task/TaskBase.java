// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry. Only the
// members the project calls.
package com.jieli.bluetooth.impl.rcsp.task;

/** Base of the SDK's device tasks; a task ends with an error code and message. */
public abstract class TaskBase {
    public volatile int errorCode;
    public volatile String errorMessage;

    /** Ends the task with the given error. */
    public void a(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }
}
