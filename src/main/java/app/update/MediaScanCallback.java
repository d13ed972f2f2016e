package app.update;

import tasks.ContinuationCallback;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    public final ScanTask task;

    public MediaScanCallback(ScanTask task) {
        this.task = task;
    }

    @Override
    public final void onScanCompleted(String str, Uri uri) {
        ScanTask scanTask = this.task;
        int kind = scanTask.kind;
        SequenceState sequenceState = scanTask.state;
        switch (kind) {
            case 0:
                ProcessOptions options;
                // The callback value is read under the lock. Processing runs outside it.
                synchronized (sequenceState.lock) {
                    ContinuationCallback callback = sequenceState.callback;
                    options = callback != null ? (ProcessOptions) callback.value : null;
                }
                if (options != null) {
                    // A null result is still passed to finish.
                    String processedPathOrNull = sequenceState.processor.process(str, options.firstOption, options.secondOption, (int) options.thirdOption);
                    // Drop the original once a different processed file exists
                    if (processedPathOrNull != null && !processedPathOrNull.equals(str)) {
                        new File(str).delete();
                    }
                    sequenceState.finish(processedPathOrNull);
                } else {
                    sequenceState.finish(str);
                }
                break;
            default:
                // Kinds other than 0 pass the scanned path through unchanged.
                sequenceState.finish(str);
                break;
        }
    }
}
