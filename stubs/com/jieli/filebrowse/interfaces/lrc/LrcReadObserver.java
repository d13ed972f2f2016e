// Stand-in for the vendor file browsing library (com.jieli.filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.filebrowse.interfaces.lrc;

public interface LrcReadObserver {
    void onLrcReadStart();

    void onLrcReadFailed(int reason);

    /** The lyrics were read into the file at lrcPath. */
    void onLrcReadStop(String lrcPath);
}
