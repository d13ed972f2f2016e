// Stand-in for the vendor file browsing library (com.jieli.filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.filebrowse.interfaces;

public interface FileObserver {
    void onFileReadStart();

    void onFileReadFailed(int reason);
}
