// Stand-in for the vendor file browsing library (com.jieli.filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.filebrowse.callback;

import com.jieli.filebrowse.interfaces.FileObserver;

/** Hands file-reading events to each registered observer. */
public class FileObserverCbManager {
    public static void a(int reason, FileObserver observer) {
        observer.onFileReadFailed(reason);
    }
}
