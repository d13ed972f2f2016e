// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController: the
// overlay layers of hybrid-composition platform views, and the end-of-frame pass that keeps the
// ones the frame used and hides the rest.
package io.flutter.plugin.platform;

import android.util.SparseArray;
import android.view.View;

import java.util.HashSet;

public class PlatformViewsController {
    public final SparseArray<View> overlayLayerViews = new SparseArray<>();
    public final HashSet<Integer> currentFrameUsedOverlayLayerIds = new HashSet<>();

    /** Shows the overlays the current frame used and hides the others; true if none was hidden. */
    public boolean finishFrame(boolean isFrameRenderedUsingImageReaders) {
        boolean allUsed = true;
        for (int i = 0; i < overlayLayerViews.size(); i++) {
            View overlayView = overlayLayerViews.valueAt(i);
            if (currentFrameUsedOverlayLayerIds.contains(overlayLayerViews.keyAt(i))) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.GONE);
                allUsed = false;
            }
        }
        currentFrameUsedOverlayLayerIds.clear();
        return isFrameRenderedUsingImageReaders && allUsed;
    }
}
