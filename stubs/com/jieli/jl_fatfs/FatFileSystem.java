// Stand-in for the vendor FAT file system library (com.jieli.jl_fatfs), served by no registry. Only
// the members the project calls.
package com.jieli.jl_fatfs;

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.jl_fatfs.interfaces.OnFatFsOpResultListener;
import java.util.ArrayList;

/** The watch's FAT file system as the library sees it. */
public class FatFileSystem {
    public volatile String lastPath;

    /** Hands a listing to its listener. */
    public static void a(OnFatFsOpResultListener listener, ArrayList files) {
        listener.onResult(files);
    }

    /** Ends a file operation on path: 0 when it succeeded, else -1. */
    public void a(boolean success, String path, OnFatFileProgressListener listener) {
        lastPath = path;
        listener.onStop(success ? 0 : -1);
    }
}
