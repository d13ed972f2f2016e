/*
 * Finishes an image-picker request once the media scanner has finished with a file. The ScanTask
 * supplies a kind and the ImagePickerDelegate. Kind 0 reads the pending image options under the
 * delegate's lock and resizes the image before finishing; any other kind finishes with the scanned
 * path unchanged.
 */
package app.update;

import io.flutter.plugins.imagepicker.ImagePickerDelegate;
import io.flutter.plugins.imagepicker.Messages;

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
        ImagePickerDelegate sequenceState = scanTask.state;
        switch (kind) {
            case 0:
                Messages.ImageSelectionOptions options;
                // The lock is held only while reading the options; the resize runs after it is
                // released.
                synchronized (sequenceState.pendingCallStateLock) {
                    ImagePickerDelegate.PendingCallState callback = sequenceState.pendingCallState;
                    options = callback != null ? callback.imageOptions : null;
                }
                if (options != null) {
                    String processedPathOrNull = sequenceState.imageResizer.resizeImageIfNeeded(str, options.getMaxWidth(), options.getMaxHeight(), options.getQuality().intValue());
                    // Drop the original once a different processed file exists
                    if (processedPathOrNull != null && !processedPathOrNull.equals(str)) {
                        new File(str).delete();
                    }
                    // Receives the resizer's result, which may be null.
                    sequenceState.finishWithSuccess(processedPathOrNull);
                } else {
                    sequenceState.finishWithSuccess(str);
                }
                break;
            default:
                sequenceState.finishWithSuccess(str);
                break;
        }
    }
}
