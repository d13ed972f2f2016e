package app.update;

import io.flutter.plugins.imagepicker.ImagePickerDelegate;

/**
 * What to do with the path the media scanner reports: kind 0 is a picked image (resized to the
 * pending options), any other kind is passed on as it is.
 */
public final class ScanTask {
    public final int kind;
    public final ImagePickerDelegate state;

    public ScanTask(int kind, ImagePickerDelegate state) {
        this.kind = kind;
        this.state = state;
    }
}
