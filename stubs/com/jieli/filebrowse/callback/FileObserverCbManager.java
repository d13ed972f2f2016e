// Stand-in for the vendor file browsing library (com.jieli.filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.filebrowse.callback;

import com.jieli.filebrowse.interfaces.FileObserver;
import java.util.List;

/** Hands file-reading events to each registered observer. */
public class FileObserverCbManager {
    public static void a(int reason, FileObserver observer) {
        observer.onFileReadFailed(reason);
    }

    public static void a(List fileStructs, FileObserver observer) {
        observer.onFileReceiver(fileStructs);
    }

    public static void b(List onLineCards, FileObserver observer) {
        observer.onSdCardStatusChange(onLineCards);
    }

    public static void a(boolean isEnd, FileObserver observer) {
        observer.onFileReadStop(isEnd);
    }

    public static void b(boolean success, FileObserver observer) {
        observer.OnFlayCallback(success);
    }
}
