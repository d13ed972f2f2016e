// Stand-in for the image_picker plugin's io.flutter.plugins.imagepicker.ImagePickerDelegate: the
// pending pick and its reply once the picked file's path is known.
package io.flutter.plugins.imagepicker;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerDelegate {
    public static class PendingCallState {
        public final Messages.ImageSelectionOptions imageOptions;
        public final Messages.Result<List<String>> result;

        public PendingCallState(Messages.ImageSelectionOptions imageOptions, Messages.Result<List<String>> result) {
            this.imageOptions = imageOptions;
            this.result = result;
        }
    }

    public final Object pendingCallStateLock = new Object();
    public PendingCallState pendingCallState;
    public final ImageResizer imageResizer;

    public ImagePickerDelegate(ImageResizer imageResizer) {
        this.imageResizer = imageResizer;
    }

    public void finishWithSuccess(String imagePath) {
        ArrayList<String> pathList = new ArrayList<>();
        if (imagePath != null) {
            pathList.add(imagePath);
        }
        PendingCallState state;
        synchronized (pendingCallStateLock) {
            state = pendingCallState;
            pendingCallState = null;
        }
        // With no pending call, the paths are dropped here, while Flutter's image_picker delegate
        // saves a non-empty result in its cache for later retrieval.
        if (state != null) {
            state.result.success(pathList);
        }
    }
}
