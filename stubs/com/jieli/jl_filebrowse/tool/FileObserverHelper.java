// Stand-in for the vendor file browsing library (com.jieli.jl_filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.jl_filebrowse.tool;

import com.jieli.jl_filebrowse.interfaces.FileObserver;

/** Hands file-reading events to each registered observer. */
public class FileObserverHelper {
    public static void a(int reason, FileObserver observer) {
        observer.onFileReadFailed(reason);
    }
}
