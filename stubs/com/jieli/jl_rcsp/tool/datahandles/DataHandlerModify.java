// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.tool.datahandles;

import android.os.Message;

/** The RCSP library's data handler; its work handler runs the Runnables posted to it. */
public class DataHandlerModify {
    public static boolean dispatchRunnableMessage(Message message) {
        if (message.obj instanceof Runnable) {
            ((Runnable) message.obj).run();
        }
        return true;
    }
}
