// Stand-in for the vendor file browsing library (com.jieli.filebrowse), served by no registry. Only the
// members the project calls.
package com.jieli.filebrowse.interfaces;

import java.util.List;

public interface FileObserver {
    void onFileReadStart();

    void onFileReadFailed(int reason);

    /** The files read from the device. */
    void onFileReceiver(List fileStructs);

    /** Reading stopped; isEnd when the folder was read to its end. */
    void onFileReadStop(boolean isEnd);

    /** The storage cards that are online changed. */
    void onSdCardStatusChange(List onLineCards);

    /** The answer to a play request. */
    void OnFlayCallback(boolean success);
}
