package app.windowlayout;

import android.app.Activity;
import android.content.Context;

import androidx.window.layout.ExtensionsWindowLayoutInfoAdapter;
import androidx.window.layout.WindowLayoutInfo;

import java.util.Collections;

/**
 * Turns the layout a device reports into androidx.window's WindowLayoutInfo through the library's
 * adapter, which measures an Activity's window to place each feature; a context that is not an
 * Activity has no window the adapter can measure, so it gets no features.
 */
final class LayoutInfoConverter {

    static WindowLayoutInfo toSnapshot(Context context, androidx.window.extensions.layout.WindowLayoutInfo info) {
        if (context instanceof Activity) {
            return ExtensionsWindowLayoutInfoAdapter.INSTANCE.translate$window_release((Activity) context, info);
        }
        return new WindowLayoutInfo(Collections.emptyList());
    }
}
