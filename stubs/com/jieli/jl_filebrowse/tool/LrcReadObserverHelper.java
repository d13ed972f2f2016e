// Stand-in for the vendor file browsing library (com.jieli.jl_filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.jl_filebrowse.tool;

import com.jieli.jl_filebrowse.interfaces.lrc.LrcReadObserver;

/** Hands lyric-reading events to each registered observer. */
public class LrcReadObserverHelper {
    public static void a(int reason, LrcReadObserver observer) {
        observer.onLrcReadFailed(reason);
    }

    public static void a(String lrcPath, LrcReadObserver observer) {
        observer.onLrcReadStop(lrcPath);
    }
}
