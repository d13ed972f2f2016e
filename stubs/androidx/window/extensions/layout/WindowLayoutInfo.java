package androidx.window.extensions.layout;

import java.util.List;

/**
 * Stands in for the window extensions' WindowLayoutInfo (androidx.window.extensions, not served):
 * the display features a device reports for a window.
 */
public class WindowLayoutInfo {
    private final List<DisplayFeature> displayFeatures;

    public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List<DisplayFeature> getDisplayFeatures() {
        return displayFeatures;
    }
}
