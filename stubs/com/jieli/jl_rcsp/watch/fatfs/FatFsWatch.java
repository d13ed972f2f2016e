// Stand-in for the vendor RCSP watch library (com.jieli.jl_rcsp), served by no registry. Only the
// members the project calls.
package com.jieli.jl_rcsp.watch.fatfs;

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;

/** The watch file system's operation results. */
public class FatFsWatch {
    /** Hands the data a file-system operation read to its callback. */
    @SuppressWarnings("unchecked")
    public static void a(OnWatchOpCallback callback, byte[] data) {
        if (callback != null) callback.onSuccess(data);
    }
}
