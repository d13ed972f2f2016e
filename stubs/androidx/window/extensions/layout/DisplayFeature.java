package androidx.window.extensions.layout;

import android.graphics.Rect;

/**
 * Stands in for the window extensions' DisplayFeature (androidx.window.extensions, not served):
 * a physical feature of the display, such as a fold, with its bounds in the window.
 */
public interface DisplayFeature {
    Rect getBounds();
}
