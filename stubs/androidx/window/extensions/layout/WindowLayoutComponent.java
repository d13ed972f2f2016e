package androidx.window.extensions.layout;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the window extensions' WindowLayoutComponent (androidx.window.extensions, which
 * the device maker provides and Maven Central does not serve): the interface through which a
 * device reports its window layout. Version 1 listens per Activity with java.util.function
 * consumers, version 2 per Context with the extensions' own consumer.
 */
public interface WindowLayoutComponent {

    void addWindowLayoutInfoListener(Activity activity,
            java.util.function.Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(java.util.function.Consumer<WindowLayoutInfo> consumer);

    void addWindowLayoutInfoListener(Context context,
            androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer);

    void removeWindowLayoutInfoListener(
            androidx.window.extensions.core.util.function.Consumer<WindowLayoutInfo> consumer);
}
