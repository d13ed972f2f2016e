// Stand-in for the vendor file browsing library (com.jieli.jl_filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.jl_filebrowse.interfaces;

public interface FileObserver {
    void onFileReadStart();

    void onFileReadFailed(int reason);
}
