// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.task;

/** A file transfer to the watch; the method the library posts on timeout fails it. */
public class UriTransferTask {
    public static final int ERR_TIMEOUT = 12295;
    public volatile int errorCode;

    /** The transfer timed out. */
    public void l() {
        errorCode = ERR_TIMEOUT;
    }
}
